/*
 * Manages the template resources used by acceptance records and the string format of their report
 * content. The css, script and image folders are copied from assets into the template download
 * directory when missing or on request, and a key=value format separated by "й" is converted to
 * and from a map.
 */
package com.midetix.gmp.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.ab.util.AbFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class YSJLUtil {

    /**
     * 验收记录 判断模板资源是否存在
     */
    public static boolean IsTemplateResExist(Context mContext) {
        // Returns false as soon as one of the three folders is missing, or when getting the
        // directory throws.
        boolean isExist = true;
        try {
            String templatePath = AbFileUtil.getTemplateDownloadDir(mContext);

            File cssFile = new File(templatePath + "/css");
            if (!cssFile.exists()) {
                return false;
            }
            File scriptFile = new File(templatePath + "/script");
            if (!scriptFile.exists()) {
                return false;
            }

            File imageFile = new File(templatePath + "/image");
            if (!imageFile.exists()) {
                return false;
            }

        } catch (Exception ex) {
            isExist = false;
            ex.printStackTrace();
        }
        return isExist;
    }

    public static void copyTemplateRes(AssetManager mAssetManager,Context mContext, boolean isOverwrite) {
        try {
            // Without overwrite, copying happens only when a folder is missing, and then all three
            // folders are copied again.
            if(isOverwrite||!IsTemplateResExist(mContext)){
                String templatePath = AbFileUtil.getTemplateDownloadDir(mContext);
                File fileOut = new File(templatePath + "/css");
                CopyAssetFiles(mAssetManager,"css",fileOut);
                fileOut = new File(templatePath + "/script");
                CopyAssetFiles(mAssetManager,"script",fileOut );
                fileOut = new File(templatePath + "/image");
                CopyAssetFiles(mAssetManager,"image",fileOut );
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * 拷贝asset文件夹下assetPath文件夹下所有文件到文件夹file
     * @param assetPath
     * @param file
     */
    public static void CopyAssetFiles(AssetManager mAssetManager,String assetPath,File file) {

        // Copies only the files listed directly under assetPath, each to the same name inside
        // file, replacing an existing one; mkdirs runs first, so the target folder exists even
        // when the asset folder lists nothing.
        try {
            //通过AssetManager获取assets文件夹下指定目录下的所有文件名
            String filenames[] = mAssetManager.list(assetPath);
            // 如果filenames.lenght > 0 则为目录,否则为文件
            file.mkdirs();
            if (filenames.length > 0) {
                //得到当前文件的绝对路径
                String pfilestr = file.getCanonicalPath();
                //创建byte数组，10kb
                byte[] buffer = new byte[1024 * 10];
                //遍历当前目录下的所有文件名
                for (int i = 0; i < filenames.length; i++) {
                    File fileOut = new File(pfilestr + "/" + filenames[i]);
                    //打开输入流
                    try (InputStream in = mAssetManager.open(assetPath + "/" + filenames[i]);
                            FileOutputStream out = new FileOutputStream(fileOut)) {
                        try {
                            while (true) {
                                int readLen = in.read(buffer);
                                // read returns -1 at the end of the stream, which ends the copy.
                                if (readLen <= 0) {
                                    break;
                                }
                                //将数据写到指定目录文件中
                                out.write(buffer, 0, readLen);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses text like "йa=1йb=": splitting on "й" gives an empty first piece, which is skipped,
     * then "a=1" and "b=". A null string throws NullPointerException.
     */
    public static Map<String, String> bgnrToMap(String jybgnrstr, boolean takeEmptyValue) {
        String[] keyvalueArr = jybgnrstr.split("й");
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < keyvalueArr.length; i++) {
            String keyvalueStr = keyvalueArr[i];
            if (keyvalueStr == null || keyvalueStr.equals("")) {
                continue;
            }
            // String.split drops trailing empty pieces, so "b=" gives [b] and counts as an empty
            // value; "c=x=y" gives [c, x, y] and only x is kept; a repeated key keeps the last
            // value.
            String[] keyvalue = keyvalueStr.split("=");

            if (keyvalue != null && !keyvalue.equals("") && keyvalue.length >= 1) {
                // Keys without a value are kept, with "", only when takeEmptyValue is true.
                if (keyvalue.length == 1) {
                    if (takeEmptyValue)
                        result.put(keyvalue[0], ""); //取空值，则tag加入hashmap
                } else {
                    result.put(keyvalue[0], keyvalue[1]);//加入hashMap
                }
            }
        }
        return result;
    }


    /**
     * Writes every entry as "й" + key + "=" + value in the map's iteration order, so the result
     * starts with the separator, which bgnrToMap skips; a null value is written as the text
     * "null".
     */
    public static String mapToBgnr(Map<String, String> result) {
        Iterator<String> keys = result.keySet().iterator(); //得到key的hashSet（即set集合），再得到key的迭代器
        StringBuffer postData = new StringBuffer();
        while (keys.hasNext()) { //迭代出该set里的每个元素，循环读出key和value
            String key = keys.next();
            String value = result.get(key);
            postData.append("й");
            postData.append(key);
            postData.append("=");
            postData.append(value);
        }
        return postData.toString();
    }
}
