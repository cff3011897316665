/*
 * Maps one electronic-signature record to gmp_SignRecord, keyed by ID and tied to an inspection
 * record through SEISN. The time, state, reason and note fields start as empty strings, so a new
 * record reads them back as empty rather than null until set; ID and SEISN start null and SORT
 * starts at 0.
 */
package com.midetix.gmp.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

/**
 * 电子签章实体类
 */
@Table(name = "gmp_SignRecord")
public class SignRecord {

    /**
     * ID is the primary key; it has no default, unlike the text fields below.
     */
    @Id
    @Column(name = "ID")
    private String ID;
    @Column(name = "SEISN")
    private String SEISN; //评估记录表中SYSID的值（检验SYSID）
    /**
     * The only numeric column; as a primitive int it cannot be null, so an unset SORT is 0, the
     * same as an explicit 0.
     */
    @Column(name = "SORT")
    private int SORT; //辨别签章人的顺序
    @Column(name = "BSTARTTIME")
    private String BSTARTTIME="";//签章开始时间的画面
    @Column(name = "BENDTIME")
    private String BENDTIME="";//签章结束时间的画面
    @Column(name = "LSTARTTIME")
    private String LSTARTTIME="";// 本次签章的开始时间
    @Column(name = "LENDTIME")
    private String LENDTIME="";//本次签章结束时间
    /**
     * Accumulated time is held as a string, so this class does no arithmetic on it; any sum is
     * stored here as text.
     */
    @Column(name = "TOTALTIME")
    private String TOTALTIME="";//累计签章用时
    @Column(name = "STARTSTATE")
    private String STARTSTATE="";//第一次开始终止原因
    @Column(name = "ENDSTATE")
    private String ENDSTATE="";
    @Column(name = "REASON")
    private String REASON="";//开始停止签章触发原因
    /**
     * Older databases gain this column through upgrade step 15 in DBSDHelper.
     */
    @Column(name = "NOTE")
    private String NOTE="";//备注信息（修改意见）

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public int getSORT() {
        return SORT;
    }

    public void setSORT(int SORT) {
        this.SORT = SORT;
    }

    public String getSEISN() {
        return SEISN;
    }

    public void setSEISN(String SEISN) {
        this.SEISN = SEISN;
    }

    public String getBSTARTTIME() {
        return BSTARTTIME;
    }

    public void setBSTARTTIME(String BSTARTTIME) {
        this.BSTARTTIME = BSTARTTIME;
    }

    public String getBENDTIME() {
        return BENDTIME;
    }

    public void setBENDTIME(String BENDTIME) {
        this.BENDTIME = BENDTIME;
    }

    public String getLSTARTTIME() {
        return LSTARTTIME;
    }

    public void setLSTARTTIME(String LSTARTTIME) {
        this.LSTARTTIME = LSTARTTIME;
    }

    public String getLENDTIME() {
        return LENDTIME;
    }

    public void setLENDTIME(String LENDTIME) {
        this.LENDTIME = LENDTIME;
    }

    public String getTOTALTIME() {
        return TOTALTIME;
    }

    public void setTOTALTIME(String TOTALTIME) {
        this.TOTALTIME = TOTALTIME;
    }

    public String getSTARTSTATE() {
        return STARTSTATE;
    }

    public void setSTARTSTATE(String STARTSTATE) {
        this.STARTSTATE = STARTSTATE;
    }

    public String getENDSTATE() {
        return ENDSTATE;
    }

    public void setENDSTATE(String ENDSTATE) {
        this.ENDSTATE = ENDSTATE;
    }

    public String getREASON() {
        return REASON;
    }

    public void setREASON(String REASON) {
        this.REASON = REASON;
    }

    public String getNOTE() {
        return NOTE;
    }

    /**
     * Setters assign as given, so passing null replaces the empty default.
     */
    public void setNOTE(String NOTE) {
        this.NOTE = NOTE;
    }
}
