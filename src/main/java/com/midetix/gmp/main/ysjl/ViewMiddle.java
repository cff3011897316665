/*
 * Two-column region picker: the left list holds areas and the right list holds the sub-areas of
 * the chosen area, with a list of codes kept in parallel by index. init derives a province-level
 * code from the stored "areacode", asks AreacodeUtil for names and codes, and fills groups plus
 * the per-index children and childrencode. Clicking an area refills the right list; clicking a
 * sub-area stores its name and code and reports them with type "area" to the OnSelectListener.
 * updateShowText selects rows from given names without reporting anything. show and hide do
 * nothing.
 */
package com.midetix.gmp.main.ysjl;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ab.util.AbSharedUtil;
import com.midetix.gmp.R;
import com.midetix.gmp.util.AreacodeUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 自定义选择地区组件
 */
public class ViewMiddle extends LinearLayout implements ViewBaseAction{
    private ListView regionListView;//地区
    private TextAdapter earaListViewAdapter;
    private ListView plateListView;//板块
    private TextAdapter plateListViewAdapter;
    /**
     * Area names; children and childrencode hold each area's sub-area names and codes under the
     * same index.
     */
    private ArrayList<String> groups = new ArrayList<String>();
    /**
     * Handed to the plate adapter, so it is cleared and refilled in place rather than replaced.
     */
    private LinkedList<String> childrenItem = new LinkedList<String>();
    /**
     * Sub-area codes kept in step with childrenItem; a click reads both at the same index.
     */
    private LinkedList<String> childrenItemcode = new LinkedList<String>();
    private SparseArray<LinkedList<String>> children = new SparseArray<LinkedList<String>>();
    private SparseArray<LinkedList<String>> childrencode = new SparseArray<LinkedList<String>>();
    /**
     * Selected area and sub-area rows; both start at the first row.
     */
    private int tEaraPosition = 0;
    private int tBlockPosition = 0;
    /**
     * Name of the chosen sub-area, or "不限" if none is known yet.
     */
    private String showString = "不限";
    private String showStringcode = "不限";
    private OnSelectListener mOnSelectListener;

    /**
     * 当选择子项的时候，回调该方法
     */
    public interface OnSelectListener{
        public void getValue(String showText,String code,String type);
    }

    /**
     * 更新显示状态
     */
    public void updateShowText(String eara,String plate){
        // A null name on either side leaves the selection as it was.
        if(eara==null||plate==null){
            return;
        }
        for (int i = 0; i <groups.size(); i++) {
            if(groups.get(i).equals(eara)){
                earaListViewAdapter.setSelectedPosition(i);
                childrenItem.clear();
                childrenItemcode.clear();
                // Keys are 0 to n-1 here, so the size check tells whether index i has an entry.
                if(i < children.size()){
                    childrenItem.addAll(children.get(i));
                    childrenItemcode.addAll(childrencode.get(i));
                }
                // The plate list is told of its new rows, with no plate selected until one matches.
                plateListViewAdapter.setSelectedPosition(-1);
                tEaraPosition = i;
                break;
            }
        }

        // Each item has "不限" removed before comparing with the trimmed plate, so item "X不限"
        // matches plate "X ". With no match, no plate stays selected.
        for (int i = 0; i < childrenItem.size(); i++) {
            if(childrenItem.get(i).replace("不限", "").equals(plate.trim())){
                plateListViewAdapter.setSelectedPosition(i);
                tBlockPosition = i;
                break;
            }
        }
        // Scrolls both lists to the recorded rows.
        setDefaultSelect();
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_region, this, true);
        regionListView = (ListView) findViewById(R.id.listView);
        plateListView = (ListView) findViewById(R.id.listView2);
        List<?> list = new ArrayList<String>();
        List<String[]> liststr = new ArrayList<String[]>();
        List<String[]> listcode = new ArrayList<String[]>();
        String myarea = AbSharedUtil.getString(getContext(), "areacode");
        // Keeps the first two digits, so "110105" becomes "110000". A missing or shorter stored
        // value falls back to the default code.
        String areacode = myarea == null || myarea.length() < 2 ? "" : myarea.substring(0, 2) + "0000";
        if("".equals(areacode)){
            areacode = "000000";
        }
        // Both ways of building areacode end in "0000", so this suffix decides which parts of the
        // AreacodeUtil result are read.
        String areaSuffix = areacode.substring(2,6);
        List arealist = AreacodeUtil.country(areacode,context);
        // An empty result leaves all three lists empty, so no areas are shown.
        if(arealist.size()>0 && arealist !=null){
            if("0000".equals(areaSuffix)){
                // With suffix "0000", area names come from entry 0, sub-area names from entry 1
                // and codes from entry 3.
                list = (List<?>) arealist.get(0);
                liststr = (List<String[]>) arealist.get(1);
                listcode = (List<String[]>) arealist.get(3);
            }else{
                list = (List<?>) arealist.get(1);
                liststr = (List<String[]>) arealist.get(2);
                listcode = (List<String[]>) arealist.get(3);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            groups.add(list.get(i).toString());
            LinkedList<String> childrenList = new LinkedList<String>();
            LinkedList<String> childrenListcode = new LinkedList<String>();
            String[] childrenName = liststr.get(i);
            String[] childrenNamecode = listcode.get(i);
            // Blank names and blank codes are dropped separately, so the two lists stay aligned
            // only when their blanks fall at the same places.
            for(int j = 0; j < childrenName.length; j++){
                if(!"".equals(childrenName[j])){
                    childrenList.add(childrenName[j]);
                }
            }
            for(int j = 0; j < childrenNamecode.length; j++){
                if(!"".equals(childrenNamecode[j])){
                    childrenListcode.add(childrenNamecode[j]);
                }
            }
            children.put(i, childrenList);
            childrencode.put(i, childrenListcode);
        }
        earaListViewAdapter = new TextAdapter(context, groups, R.drawable.choose_item_selected, R.drawable.choose_eara_item_selector);
        earaListViewAdapter.setTextSize(15);
        // Set without notifying, since the adapter is not yet attached to its list.
        earaListViewAdapter.setSelectedPositionNoNotify(tEaraPosition);
        regionListView.setAdapter(earaListViewAdapter);
        earaListViewAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {// eara选择,板块相应改变
            @Override
            public void onItemClick(View view, int p) {
                // Refills the right list in place; a position with no entry keeps the old
                // sub-areas.
                if(p < children.size()){
                    childrenItem.clear();
                    childrenItem.addAll(children.get(p));
                    plateListViewAdapter.notifyDataSetChanged();
                }

                if(p < childrencode.size()){
                    childrenItemcode.clear();
                    childrenItemcode.addAll(childrencode.get(p));
                }
            }
        });
        if(tEaraPosition < children.size()){
            childrenItem.addAll(children.get(tEaraPosition));
        }
        if(tEaraPosition < childrencode.size()){
            childrenItemcode.addAll(childrencode.get(tEaraPosition));
        }


        plateListViewAdapter = new TextAdapter(context, childrenItem, R.drawable.choose_item_right,R.drawable.choose_plate_item_selector);
        plateListViewAdapter.setTextSize(15);
        plateListViewAdapter.setSelectedPositionNoNotify(tBlockPosition);
        plateListView.setAdapter(plateListViewAdapter);
        plateListViewAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {// 板块选择取值
            @Override
            public void onItemClick(View view, int p) {
                // Reads the same index from both lists, so childrenItemcode must be at least as
                // long as childrenItem.
                showString = childrenItem.get(p);
                showStringcode =childrenItemcode.get(p);
                if(mOnSelectListener!=null){
                    mOnSelectListener.getValue(showString,showStringcode,"area");
                }
            }
        });

        // The first sub-area of the first area gives the starting text and code; with no sub-areas
        // both stay "不限".
        if(tBlockPosition<childrenItem.size()){
            showString=childrenItem.get(tBlockPosition);
        }
        if(tBlockPosition<childrenItemcode.size()){
            showStringcode=childrenItemcode.get(tBlockPosition);
        }

        // Only the text loses "不限"; the code is kept as it is.
        if(showString.contains("不限")){
            showString=showString.replace("不限", "");
        }
        setDefaultSelect();
    }

    public ViewMiddle(Context context) {
        super(context);
        init(context);
    }

    public ViewMiddle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 设置默认是选择
     */
    public void setDefaultSelect(){
        // setSelection only scrolls each list to the row; it does not change the adapters'
        // highlighted rows.
        regionListView.setSelection(tEaraPosition);
        plateListView.setSelection(tBlockPosition);
    }


    /**
     * 获取显示的文本
     * @return String
     */
    public String getShowText(){
        return showString;
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    /**
     * Only clicks in the sub-area list call this listener.
     */
    public void setOnSelectListener(OnSelectListener onSelectListener){
        this.mOnSelectListener=onSelectListener;
    }

}
