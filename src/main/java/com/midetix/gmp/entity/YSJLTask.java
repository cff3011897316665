/*
 * Holds one gmp_YSJLTask row as a mutable bean in which every column, including times, coordinates
 * and state flags, is a String with a matching getter and setter. SEISN is the only field marked
 * @Id. Six String constants supply state values: four of them share the value "1", while SIGNOUT
 * is "4" and INTERRUPT is "2". TAG starts as an empty string, while every other field starts as
 * null. No method validates or converts anything, so formats are left entirely to callers.
 */
package com.midetix.gmp.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

/**
 * Fields are reached only through the getters and setters below, and none of them does more than
 * store or return its own value.
 */
@Table(name = "gmp_YSJLTask")
public class YSJLTask {


	/**
	 * 签名
	 */
	public static final String QMED = "1";

	/**
	 * RECORDED, QMED, SIGNIN and CANUPLOAD all equal "1", so a field holding "1" matches each of
	 * them, and the choice of constant in a test does not change its result.
	 */
	public static final String RECORDED = "1";

	/**
	 * Compare these constants with equals rather than ==, since a String read back into a field
	 * need not be the same instance as the constant.
	 */
	public static final String SIGNIN = "1";
	/**
	 * 已离开
	 */
	public static final String SIGNOUT = "4";
	/**
	 * 中断
	 */
	public static final String INTERRUPT = "2";
	/**
	 * 可上传
	 */
	public static final String CANUPLOAD = "1";

	/**
	 * The setter accepts any text, or null, for this key column; no format check is made.
	 */
	@Id()
	@Column(name = "SEISN")
	private String SEISN;
	@Column(name = "APPMAINSYSID")
	private String APPMAINSYSID;
	@Column(name = "UNITSYSID")
	private String UNITSYSID;
	@Column(name = "UNITNAME")
	private String UNITNAME;
	@Column(name = "EQUDATASYSID")
	private String EQUDATASYSID;
	@Column(name = "APPUSERNAME")
	private String APPUSERNAME;
	/**
	 * APPDATE, MAINDATE and RPTEDITDATE are stored as given text, so sorting them as strings
	 * follows time order only if every caller writes one fixed-width format.
	 */
	@Column(name = "APPDATE")
	private String APPDATE;
	@Column(name = "APPTYPE")
	private String APPTYPE;
	@Column(name = "MAINUNICODE")
	private String MAINUNICODE;
	@Column(name = "MAINNAME")
	private String MAINNAME;
	@Column(name = "MAINDATE")
	private String MAINDATE;
	@Column(name = "BGDM")
	private String BGDM;
	@Column(name = "BGMC")
	private String BGMC;
	@Column(name = "RPTEDITUNICODE")
	private String RPTEDITUNICODE;
	@Column(name = "RPTEDITNAME")
	private String RPTEDITNAME;
	@Column(name = "RPTEDITDATE")
	private String RPTEDITDATE;
	/**
	 * The four sign time columns and TOTALTIME are plain Strings; nothing here computes TOTALTIME
	 * from the others, so it changes only through its own setter.
	 */
	@Column(name = "BSIGNTIME")
	private String BSIGNTIME;
	@Column(name = "BSIGNOUTTIME")
	private String BSIGNOUTTIME;
	@Column(name = "LSIGNTIME")
	private String LSIGNTIME;
	@Column(name = "LSIGNOUTTIME")
	private String LSIGNOUTTIME;
	@Column(name = "TOTALTIME")
	private String TOTALTIME;
	/**
	 * SIGNSTATE, RECORDSTATE, QMSTATE, UPLOADLSTATE and REMOTESIGNSTATE hold whatever text a
	 * caller sets; nothing in this class ties them to the constants above.
	 */
	@Column(name = "SIGNSTATE")
	private String SIGNSTATE;
	@Column(name = "RECORDSTATE")
	private String RECORDSTATE;
	@Column(name = "RESID")
	private String RESID;
	@Column(name = "SYZBH")
	private String SYZBH;
	@Column(name = "OIDNO")
	private String OIDNO;
	@Column(name = "AREACODE")
	private String AREACODE;
	@Column(name = "AREANAME")
	private String AREANAME;
	@Column(name = "SBZCDM")
	private String SBZCDM;
	@Column(name = "SBDM")
	private String SBDM;
	@Column(name = "SBXH")
	private String SBXH;
	@Column(name = "SBLB")
	private String SBLB;
	@Column(name = "SBNBBH")
	private String SBNBBH;
	@Column(name = "SBMC")
	private String SBMC;
	@Column(name = "SYDW_ID")
	private String SYDW_ID;
	@Column(name = "SYDW_MC")
	private String SYDW_MC;
	@Column(name = "SYDW_DZ")
	private String SYDW_DZ;
	@Column(name = "SYDW_ZZJGDM")
	private String SYDW_ZZJGDM;
	@Column(name = "SBSZDD")
	private String SBSZDD;
	@Column(name = "SBSZDQ")
	private String SBSZDQ;
	@Column(name = "SBSYDZ")
	private String SBSYDZ;
	@Column(name = "ZZDW_MC")
	private String ZZDW_MC;
	@Column(name = "ZZDW_ZZXKZ")
	private String ZZDW_ZZXKZ;
	@Column(name = "ZZRQ")
	private String ZZRQ;
	@Column(name = "CCBH")
	private String CCBH;
	@Column(name = "LOCATION")
	private String LOCATION;
	@Column(name = "PARA")
	private String PARA;
	@Column(name = "UPDATETIME")
	private String UPDATETIME;
	@Column(name = "QMSTATE")
	private String QMSTATE;
	/**
	 * LONGITUDE and LATITUDE are Strings, so no numeric range is checked and any parsing is left
	 * to the caller.
	 */
	@Column(name = "LONGITUDE")
	private String LONGITUDE;
	@Column(name = "LATITUDE")
	private String LATITUDE;
	@Column(name = "UPLOADLSTATE")
	private String UPLOADLSTATE;
	@Column(name = "ADDRESS")
	private String ADDRESS;
	@Column(name = "PERSONUNICODE")
	private String PERSONUNICODE;
	@Column(name = "REMOTESIGNSTATE")
	private String REMOTESIGNSTATE;
	/**
	 * This is the only field with an initial value, so on a new object getTAG returns "" rather
	 * than null, and String methods can be called on it without a null check unless setTAG(null)
	 * has run.
	 */
	@Column(name = "TAG")
	private String TAG = "";

	/**
	 * Each getter returns the stored reference directly; because Strings are immutable, a caller
	 * cannot change the field through the returned value.
	 */
	public String getSEISN() {
		return SEISN;
	}

	/**
	 * Like every setter in this class, this assigns without this., which works only because the
	 * parameter name differs from the field in case; renaming the parameter to match would make
	 * the line assign the parameter to itself.
	 */
	public void setSEISN(String sEISN) {
		SEISN = sEISN;
	}

	public String getAPPMAINSYSID() {
		return APPMAINSYSID;
	}

	public void setAPPMAINSYSID(String aPPMAINSYSID) {
		APPMAINSYSID = aPPMAINSYSID;
	}

	public String getUNITSYSID() {
		return UNITSYSID;
	}

	public void setUNITSYSID(String uNITSYSID) {
		UNITSYSID = uNITSYSID;
	}

	public String getUNITNAME() {
		return UNITNAME;
	}

	public void setUNITNAME(String uNITNAME) {
		UNITNAME = uNITNAME;
	}

	public String getEQUDATASYSID() {
		return EQUDATASYSID;
	}

	public void setEQUDATASYSID(String eQUDATASYSID) {
		EQUDATASYSID = eQUDATASYSID;
	}

	public String getAPPUSERNAME() {
		return APPUSERNAME;
	}

	public void setAPPUSERNAME(String aPPUSERNAME) {
		APPUSERNAME = aPPUSERNAME;
	}

	public String getAPPDATE() {
		return APPDATE;
	}

	public void setAPPDATE(String aPPDATE) {
		APPDATE = aPPDATE;
	}

	public String getAPPTYPE() {
		return APPTYPE;
	}

	public void setAPPTYPE(String aPPTYPE) {
		APPTYPE = aPPTYPE;
	}

	public String getMAINUNICODE() {
		return MAINUNICODE;
	}

	public void setMAINUNICODE(String mAINUNICODE) {
		MAINUNICODE = mAINUNICODE;
	}

	public String getMAINNAME() {
		return MAINNAME;
	}

	public void setMAINNAME(String mAINNAME) {
		MAINNAME = mAINNAME;
	}

	public String getMAINDATE() {
		return MAINDATE;
	}

	public void setMAINDATE(String mAINDATE) {
		MAINDATE = mAINDATE;
	}

	public String getBGDM() {
		return BGDM;
	}

	public void setBGDM(String bGDM) {
		BGDM = bGDM;
	}

	public String getBGMC() {
		return BGMC;
	}

	public void setBGMC(String bGMC) {
		BGMC = bGMC;
	}

	public String getRPTEDITUNICODE() {
		return RPTEDITUNICODE;
	}

	public void setRPTEDITUNICODE(String rPTEDITUNICODE) {
		RPTEDITUNICODE = rPTEDITUNICODE;
	}

	public String getRPTEDITNAME() {
		return RPTEDITNAME;
	}

	public void setRPTEDITNAME(String rPTEDITNAME) {
		RPTEDITNAME = rPTEDITNAME;
	}

	public String getRPTEDITDATE() {
		return RPTEDITDATE;
	}

	public void setRPTEDITDATE(String rPTEDITDATE) {
		RPTEDITDATE = rPTEDITDATE;
	}

	public String getBSIGNTIME() {
		return BSIGNTIME;
	}

	public void setBSIGNTIME(String bSIGNTIME) {
		BSIGNTIME = bSIGNTIME;
	}

	public String getBSIGNOUTTIME() {
		return BSIGNOUTTIME;
	}

	public void setBSIGNOUTTIME(String bSIGNOUTTIME) {
		BSIGNOUTTIME = bSIGNOUTTIME;
	}

	public String getLSIGNTIME() {
		return LSIGNTIME;
	}

	public void setLSIGNTIME(String lSIGNTIME) {
		LSIGNTIME = lSIGNTIME;
	}

	public String getLSIGNOUTTIME() {
		return LSIGNOUTTIME;
	}

	public void setLSIGNOUTTIME(String lSIGNOUTTIME) {
		LSIGNOUTTIME = lSIGNOUTTIME;
	}

	public String getTOTALTIME() {
		return TOTALTIME;
	}

	public void setTOTALTIME(String tOTALTIME) {
		TOTALTIME = tOTALTIME;
	}

	/**
	 * Returns null on an object whose state was never set, so a test written as
	 * SIGNOUT.equals(getSIGNSTATE()) yields false there, whereas calling equals on the returned
	 * value would throw.
	 */
	public String getSIGNSTATE() {
		return SIGNSTATE;
	}

	public void setSIGNSTATE(String sIGNSTATE) {
		SIGNSTATE = sIGNSTATE;
	}

	public String getRECORDSTATE() {
		return RECORDSTATE;
	}

	public void setRECORDSTATE(String rECORDSTATE) {
		RECORDSTATE = rECORDSTATE;
	}

	public String getRESID() {
		return RESID;
	}

	public void setRESID(String rESID) {
		RESID = rESID;
	}

	public String getSYZBH() {
		return SYZBH;
	}

	public void setSYZBH(String sYZBH) {
		SYZBH = sYZBH;
	}

	public String getOIDNO() {
		return OIDNO;
	}

	public void setOIDNO(String oIDNO) {
		OIDNO = oIDNO;
	}

	public String getAREACODE() {
		return AREACODE;
	}

	public void setAREACODE(String aREACODE) {
		AREACODE = aREACODE;
	}

	public String getAREANAME() {
		return AREANAME;
	}

	public void setAREANAME(String aREANAME) {
		AREANAME = aREANAME;
	}

	public String getSBZCDM() {
		return SBZCDM;
	}

	public void setSBZCDM(String sBZCDM) {
		SBZCDM = sBZCDM;
	}

	public String getSBDM() {
		return SBDM;
	}

	public void setSBDM(String sBDM) {
		SBDM = sBDM;
	}

	public String getSBXH() {
		return SBXH;
	}

	public void setSBXH(String sBXH) {
		SBXH = sBXH;
	}

	public String getSBLB() {
		return SBLB;
	}

	public void setSBLB(String sBLB) {
		SBLB = sBLB;
	}

	public String getSBNBBH() {
		return SBNBBH;
	}

	public void setSBNBBH(String sBNBBH) {
		SBNBBH = sBNBBH;
	}

	public String getSBMC() {
		return SBMC;
	}

	public void setSBMC(String sBMC) {
		SBMC = sBMC;
	}

	public String getSYDW_ID() {
		return SYDW_ID;
	}

	public void setSYDW_ID(String sYDW_ID) {
		SYDW_ID = sYDW_ID;
	}

	public String getSYDW_MC() {
		return SYDW_MC;
	}

	public void setSYDW_MC(String sYDW_MC) {
		SYDW_MC = sYDW_MC;
	}

	public String getSYDW_DZ() {
		return SYDW_DZ;
	}

	public void setSYDW_DZ(String sYDW_DZ) {
		SYDW_DZ = sYDW_DZ;
	}

	public String getSYDW_ZZJGDM() {
		return SYDW_ZZJGDM;
	}

	public void setSYDW_ZZJGDM(String sYDW_ZZJGDM) {
		SYDW_ZZJGDM = sYDW_ZZJGDM;
	}

	public String getSBSZDD() {
		return SBSZDD;
	}

	public void setSBSZDD(String sBSZDD) {
		SBSZDD = sBSZDD;
	}

	public String getSBSZDQ() {
		return SBSZDQ;
	}

	public void setSBSZDQ(String sBSZDQ) {
		SBSZDQ = sBSZDQ;
	}

	public String getSBSYDZ() {
		return SBSYDZ;
	}

	public void setSBSYDZ(String sBSYDZ) {
		SBSYDZ = sBSYDZ;
	}

	public String getZZDW_MC() {
		return ZZDW_MC;
	}

	public void setZZDW_MC(String zZDW_MC) {
		ZZDW_MC = zZDW_MC;
	}

	public String getZZDW_ZZXKZ() {
		return ZZDW_ZZXKZ;
	}

	public void setZZDW_ZZXKZ(String zZDW_ZZXKZ) {
		ZZDW_ZZXKZ = zZDW_ZZXKZ;
	}

	public String getZZRQ() {
		return ZZRQ;
	}

	public void setZZRQ(String zZRQ) {
		ZZRQ = zZRQ;
	}

	public String getCCBH() {
		return CCBH;
	}

	public void setCCBH(String cCBH) {
		CCBH = cCBH;
	}

	public String getLOCATION() {
		return LOCATION;
	}

	public void setLOCATION(String lOCATION) {
		LOCATION = lOCATION;
	}

	public String getPARA() {
		return PARA;
	}

	public void setPARA(String pARA) {
		PARA = pARA;
	}

	public String getUPDATETIME() {
		return UPDATETIME;
	}

	/**
	 * Not touched when any other setter runs; it changes only when this setter is called.
	 */
	public void setUPDATETIME(String uPDATETIME) {
		UPDATETIME = uPDATETIME;
	}

	public String getQMSTATE() {
		return QMSTATE;
	}

	public void setQMSTATE(String qMSTATE) {
		QMSTATE = qMSTATE;
	}

	public String getLONGITUDE() {
		return LONGITUDE;
	}

	public void setLONGITUDE(String lONGITUDE) {
		LONGITUDE = lONGITUDE;
	}

	public String getLATITUDE() {
		return LATITUDE;
	}

	public void setLATITUDE(String lATITUDE) {
		LATITUDE = lATITUDE;
	}

	public String getUPLOADLSTATE() {
		return UPLOADLSTATE;
	}

	/**
	 * Accepts any text or null; nothing restricts it to CANUPLOAD or any other constant.
	 */
	public void setUPLOADLSTATE(String uPLOADLSTATE) {
		UPLOADLSTATE = uPLOADLSTATE;
	}

	public String getADDRESS() {
		return ADDRESS;
	}

	public void setADDRESS(String aDDRESS) {
		ADDRESS = aDDRESS;
	}

	public String getPERSONUNICODE() {
		return PERSONUNICODE;
	}

	public void setPERSONUNICODE(String pERSONUNICODE) {
		PERSONUNICODE = pERSONUNICODE;
	}

	public String getREMOTESIGNSTATE() {
		return REMOTESIGNSTATE;
	}



	public void setREMOTESIGNSTATE(String rEMOTESIGNSTATE) {
		REMOTESIGNSTATE = rEMOTESIGNSTATE;
	}

	public String getTAG() {
		return TAG;
	}

	/**
	 * Passing null replaces the "" default, after which getTAG returns null.
	 */
	public void setTAG(String tAG) {
		TAG = tAG;
	}

}
