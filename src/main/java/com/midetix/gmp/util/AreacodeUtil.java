/*
 * Reads an administrative-area tree from the areacode.xml asset and collects, for a six-character
 * area code, either the cities of its province with their districts or the districts of its city
 * with their streets. One pull-parser pass tracks whether it is inside the matching province, city
 * and district with three flags, appends names and codes to comma strings, and splits them into
 * arrays at closing tags. The result lists are static and shared, and country caches the first
 * result.
 */
package com.midetix.gmp.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 根据行政区划代码从assets/areacode.xml中读取下级的市、区县、街道名称及代码列表
 */
public class AreacodeUtil {
    /**
     * Province mode: one city name per city; in street mode it stays empty.
     */
    private static List<String> citylist;
	/**
	 * Province mode holds a String[] of district names per city; street mode holds one district
	 * name String per district of the matching city.
	 */
	private static List<Object> countrylist;
	/**
	 * Street mode only: a String[] of street names per district that has streets.
	 */
	private static List<String[]> streetlist;
	/**
	 * Codes parallel to the countrylist arrays in province mode or to the streetlist arrays in
	 * street mode.
	 */
	private static List<String[]> codelist;
	/**
	 * Holds citylist, countrylist, streetlist and codelist in that order; it is replaced on every
	 * Areacode call.
	 */
	private static List returnlist;
	private final static String TAG="AreacodeUtil";

 /**
  * Parses only when nothing is cached, so later calls return the first result whatever address
  * they pass.
  */
 public static List country(String address, Context mContext){
	 if(returnlist==null){
		 Areacode(address, mContext);
	 }
	return returnlist;
 }
    public static List Areacode(String address, Context mContext) {
    	returnlist=new ArrayList<>();
        try {
        	citylist=new ArrayList<String>();
        	countrylist=new ArrayList<Object>();
        	streetlist=new ArrayList<String[]>();
        	codelist=new ArrayList<String[]>();
            String areaCode=address;
            // These codes return null although returnlist was already reset to an empty list,
            // which a later country call then returns without parsing. Codes shorter than six
            // characters throw StringIndexOutOfBoundsException at the substrings below, which is
            // not caught.
            if( "".equals(areaCode) || areaCode==null || "000000".equals(areaCode) ) return null;
            String areaCodeSx=areaCode.substring(2,6);
            String areaCodeXQ=areaCode.substring(4,6);
            String areaCodeProvince = areaCode.substring(0, 2)+"0000";
            // For "520102": province "520000", city "520100", and since the middle digits "0102"
            // are not "0000" the call runs in street mode; "520000" would run in province mode.
            String areaCodeCity = areaCode.substring(0, 4)+"00";
            String areaCodeCountry = areaCode.substring(0, 6);
            boolean getCity=false;//是否获取市列表
            boolean getStreet=false;//是否获取街道列表
            if("0000".equals(areaCodeSx) ){//是否是省级代码
            	getCity=true;
            }else{
            	getStreet=true;
            }
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();// 创建一个解析"xml"文件的解析器
            InputStream in = mContext.getAssets().open("areacode.xml");// 读取资源类型为xml文件
            parser.setInput(in, "UTF-8");// 为解析者设置要解析的输入流
            int eventType = parser.getEventType();// 返回当前事件类型
            
            boolean isAreacode =false;//是当前的省
            boolean isCitycode =false;//是否是当前的市
            boolean isCountrycode =false;//是否是当前的区县
            String countryName="";
            String countryCode="";
         // 循环读取文件结束标志
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {// 判断当前事件类型
                	case XmlPullParser.START_TAG:// 判断开始标签
                		Log.i(TAG, "<"+parser.getName()+">");
                		String name=parser.getName();
                		if("province".equals(name)){
                			// Attribute index 1 is compared as the code and index 0 is stored as
                			// the name, so the XML attribute order matters.
                			if(areaCodeProvince.equals(parser.getAttributeValue(1))){
                				isAreacode=true;
                			}else{
                				isAreacode=false;
                			}
                		}else if(isAreacode){
                			if("city".equals(name)){
                				if(getCity){
                					// In province mode every city of the province is taken, so
                					// isCitycode is set without comparing codes.
                					citylist.add(parser.getAttributeValue(0));
                					isCitycode=true;
                				}else 
                    				if(areaCodeCity.equals(parser.getAttributeValue(1))){
                    					isCitycode=true;
                				}else{
                					isCitycode=false;
                				}
                			}else if(isCitycode){
                				if("country".equals(name)){
                					if(getStreet){
                						// Every district inside the matching city is listed and
                						// entered, so its streets are collected next.
                						countrylist.add(parser.getAttributeValue(0));
                						isCountrycode=true;
                					}else{
                						// Province mode: the district is not entered; its name and
                						// code only join the comma strings of the current city.
                						countryName+=parser.getAttributeValue(0)+",";
                						countryCode+=parser.getAttributeValue(1)+",";
                						isCountrycode=false;
                					}
                				}else if(isCountrycode){
                					if(getStreet&& "street".equals(name) ){
                						countryName+=parser.getAttributeValue(0)+",";
                						countryCode+=parser.getAttributeValue(1)+",";
                					}
                				}else isCountrycode=false;
                			}
                			
                			else isCitycode=false;
                		}
                    break;
                		
                	case XmlPullParser.TEXT:// 判断当前事件是否是文本内容
                		Log.i(TAG, "ContentText:"+parser.getText());
                	break;
                    case XmlPullParser.END_TAG:// 判断结束标签元素

                		Log.i(TAG, "</"+parser.getName()+">");
             
                		// Leaving a province clears all three flags so nothing is matched until
                		// the next matching province.
                		if("province".equals(parser.getName())){
                			isAreacode=false;
                			isCitycode=false;
                			isCountrycode=false;
                		}else if("city".equals(parser.getName())){
                			if(getCity&&countryName.length()>0){
								// Drops the trailing comma before splitting, e.g. "A,B," becomes
								// [A, B]; a city with no districts adds nothing, so countrylist
								// can then have fewer entries than citylist.
								String[] names=countryName.substring(0,countryName.length()-1).split(",");
								countrylist.add(names);
								countryName="";
							}
                			if(getCity&&countryCode.length()>0){
							String[] codes=countryCode.substring(0,countryCode.length()-1).split(",");
							codelist.add(codes);
							countryCode="";
                			}
                			isCitycode=false;
                			isCountrycode=false;
                		
                		}else if("country".equals(parser.getName())){
                			// Street mode closes one district; a district without streets adds
                			// nothing, so streetlist can be shorter than countrylist.
                			if( !getCity&&countryName.length()>0){
                				String[] names=countryName.substring(0,countryName.length()-1).split(",");
                				streetlist.add(names);
                				countryName="";
                			}
                			if( !getCity&&countryCode.length()>0 ){
                				String[] codes=countryCode.substring(0,countryCode.length()-1).split(",");
                				codelist.add(codes);
                				countryCode="";
                			}
                			isCountrycode=false;
                		}
                	break;
                	default:
                	break;
                }

                eventType = parser.next();// 进入下一个元素并触发相应事件
            }
             // Reached only after a parse with no exception; on XML or IO errors the reset but
             // empty returnlist is returned.
             returnlist.add(citylist);
             returnlist.add(countrylist);
             returnlist.add(streetlist);
             returnlist.add(codelist);
            in.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return returnlist;
    }
}
