/*
 * Maps one user account row of gmp_Account through the ab ORM annotations, keyed by USERID, with
 * every column held as a String. The class only stores values: getters return fields as they are
 * and setters assign them, with no checks or derived state.
 */
package com.midetix.gmp.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "gmp_Account")
public class Account {

    /**
     * USERID is the primary key column, so it identifies the account row.
     */
    @Id
    @Column(name = "USERID")
    private String USERID;
    @Column(name = "NAME")
    private String NAME;//姓名
    /**
     * Account number; NBRY uses a column of the same name as its primary key.
     */
    @Column(name = "ACCUSERNO")
    private String ACCUSERNO;//账号
    @Column(name = "ACCUSERPWD")
    private String ACCUSERPWD;//密码
    @Column(name = "SEX")//性别
    private String SEX;
    /**
     * Kept as text, so a code with leading zeros such as 0101 keeps them, which an int field would
     * drop.
     */
    @Column(name = "AREACODE")
    private String AREACODE;
    /**
     * Id and name of the using unit, the same pair NBRY stores in each of its rows.
     */
    @Column(name = "USEDEPTSYSID")
    private String USEDEPTSYSID;
    @Column(name = "USEDEPTNAME")
    private String USEDEPTNAME;
    @Column(name = "USERUNICODE")
    private String USERUNICODE;
    /**
     * Unit type as text; nothing in this class restricts its values.
     */
    @Column(name = "UNITTYPE")
    private String UNITTYPE;

    /**
     * 获取用户ID
     *
     * @return
     */
    public String getUSERID() {
        return USERID;
    }

    /**
     * 设置用户ID
     */
    public void setUSERID(String USERID) {
        // Setters here store what they are given, null included, without trimming or validation.
        this.USERID = USERID;
    }

    /**
     * 获取用户姓名
     *
     * @return
     */
    public String getNAME() {
        return NAME;
    }

    /**
     * 设置用户姓名
     */
    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    /**
     * 获取用户账号
     *
     * @return
     */
    public String getACCUSERNO() {
        return ACCUSERNO;
    }

    /**
     * 设置用户账号
     */
    public void setACCUSERNO(String ACCUSERNO) {
        this.ACCUSERNO = ACCUSERNO;
    }

    /**
     * 获取用户密码
     *
     * @return
     */
    public String getACCUSERPWD() {
        return ACCUSERPWD;
    }

    /**
     * 设置用户密码
     */
    public void setACCUSERPWD(String ACCUSERPWD) {
        this.ACCUSERPWD = ACCUSERPWD;
    }


    /**
     * 获取用户性别
     *
     * @return
     */
    public String getSEX() {
        return SEX;
    }

    /**
     * 设置用户性别
     */
    public void setSEX(String SEX) {
        this.SEX = SEX;
    }

    /**
     * 获取行政区划
     *
     * @return
     */
    public String getAREACODE() {
        return AREACODE;
    }

    /**
     * 设置行政区划
     */
    public void setAREACODE(String AREACODE) {
        this.AREACODE = AREACODE;
    }

    /**
     * 获取使用单位内码
     *
     * @return
     */
    public String getUSEDEPTSYSID() {
        return USEDEPTSYSID;
    }

    /**
     * 设置使用单位内码
     */
    public void setUSEDEPTSYSID(String USEDEPTSYSID) {
        this.USEDEPTSYSID = USEDEPTSYSID;
    }

    /**
     * 获取使用单位名称
     *
     * @return
     */
    public String getUSEDEPTNAME() {
        return USEDEPTNAME;
    }

    /**
     * 设置使用单位名称
     */
    public void setUSEDEPTNAME(String USEDEPTNAME) {
        this.USEDEPTNAME = USEDEPTNAME;
    }

    /**
     * 获取用户注册码
     *
     * @return
     */
    public String getUSERUNICODE() {
        return USERUNICODE;
    }

    /**
     * 设置用户注册码
     */
    public void setUSERUNICODE(String USERUNICODE) {
        this.USERUNICODE = USERUNICODE;
    }


    /**
     * 获取单位类型
     *
     * @return
     */
    public String getUNITTYPE() {
        return UNITTYPE;
    }

    /**
     * 设置单位类型
     */
    public void setUNITTYPE(String UNITTYPE) {
        this.UNITTYPE = UNITTYPE;
    }
}
