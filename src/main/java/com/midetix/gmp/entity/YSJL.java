/*
 * Carries one gmp_YSJL row as a mutable bean: an identifier column, string columns, a boolean flag
 * and an integer state, each with a getter and setter. Three static int codes name non-zero
 * values, while UPLOADSTATE on a fresh object starts at 0. No method checks or converts any value;
 * every String column keeps exactly the text a caller sets.
 */
package com.midetix.gmp.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "gmp_YSJL")
public class YSJL {
	/**
	 * SUCCESS, UPLOAD_FAILURE and PARSE_FAILURE are the distinct ints 1, 2 and 3, and none of them
	 * equals the 0 that UPLOADSTATE starts with.
	 */
	public static final int SUCCESS = 1;
	public static final int UPLOAD_FAILURE = 2;
	public static final int PARSE_FAILURE = 3;
	@Id()
	@Column(name = "YWLSH")
	private String YWLSH;

	@Column(name = "SBID")
	private String SBID;

	@Column(name = "SYDW_MC")
	private String SYDW_MC;

	@Column(name = "SBLX")
	private String SBLX;
	@Column(name = "TEMPLATECODE")
	private String TEMPLATECODE;
	@Column(name = "TEMPLATENAME")
	private String TEMPLATENAME;

	@Column(name = "TEMPLATEVERSION")
	private String TEMPLATEVERSION;

	/**
	 * A primitive boolean, so a new object reads false and the field can never hold null; the
	 * getter uses the is- prefix that booleans take.
	 */
	@Column(name = "ISCANUPLOAD")
	private boolean ISCANUPLOAD;

	@Column(name = "JLRY")
	private String JLRY;

	@Column(name = "JLRYNAME")
	private String JLRYNAME;

	/**
	 * Kept as a String with no parsing, so whatever format a caller writes is stored unchanged.
	 */
	@Column(name = "JLRQ")
	private String JLRQ;

	@Column(name = "BGNR")
	private String BGNR;

	/**
	 * Starting at 0 puts a new object outside all three named codes until setUPLOADSTATE runs; as
	 * a primitive int it is never null.
	 */
	@Column(name = "UPLOADSTATE")
	private int UPLOADSTATE = 0;

	@Column(name = "MBXS")
	private String MBXS;

	/**
	 * PARA1 to PARA5 are five free String columns with no checks, each null until set.
	 */
	@Column(name = "PARA1")
	private String PARA1;
	@Column(name = "PARA2")
	private String PARA2;
	@Column(name = "PARA3")
	private String PARA3;
	@Column(name = "PARA4")
	private String PARA4;
	@Column(name = "PARA5")
	private String PARA5;

	public String getYWLSH() {
		return YWLSH;
	}

	/**
	 * The parameter differs from the field only in the case of its first letter, so the plain
	 * assignment reaches the field; every other setter here follows the same pattern.
	 */
	public void setYWLSH(String yWLSH) {
		YWLSH = yWLSH;
	}

	public String getSBID() {
		return SBID;
	}

	public void setSBID(String sBID) {
		SBID = sBID;
	}

	public String getSYDW_MC() {
		return SYDW_MC;
	}

	public void setSYDW_MC(String sYDW_MC) {
		SYDW_MC = sYDW_MC;
	}

	public String getSBLX() {
		return SBLX;
	}

	public void setSBLX(String sBLX) {
		SBLX = sBLX;
	}

	public String getTEMPLATECODE() {
		return TEMPLATECODE;
	}

	public void setTEMPLATECODE(String tEMPLATECODE) {
		TEMPLATECODE = tEMPLATECODE;
	}

	public String getTEMPLATENAME() {
		return TEMPLATENAME;
	}

	public void setTEMPLATENAME(String tEMPLATENAME) {
		TEMPLATENAME = tEMPLATENAME;
	}

	public String getTEMPLATEVERSION() {
		return TEMPLATEVERSION;
	}

	public void setTEMPLATEVERSION(String tEMPLATEVERSION) {
		TEMPLATEVERSION = tEMPLATEVERSION;
	}

	public boolean isISCANUPLOAD() {
		return ISCANUPLOAD;
	}

	public void setISCANUPLOAD(boolean iSCANUPLOAD) {
		ISCANUPLOAD = iSCANUPLOAD;
	}

	public String getJLRY() {
		return JLRY;
	}

	public void setJLRY(String jLRY) {
		JLRY = jLRY;
	}

	public String getJLRYNAME() {
		return JLRYNAME;
	}

	public void setJLRYNAME(String jLRYNAME) {
		JLRYNAME = jLRYNAME;
	}

	public String getJLRQ() {
		return JLRQ;
	}

	public void setJLRQ(String jLRQ) {
		JLRQ = jLRQ;
	}

	public String getBGNR() {
		return BGNR;
	}

	public void setBGNR(String bGNR) {
		BGNR = bGNR;
	}

	public int getUPLOADSTATE() {
		return UPLOADSTATE;
	}

	/**
	 * Accepts any int; nothing limits it to 0 or the three named codes.
	 */
	public void setUPLOADSTATE(int uPLOADSTATE) {
		UPLOADSTATE = uPLOADSTATE;
	}

	public String getMBXS() {
		return MBXS;
	}

	public void setMBXS(String mBXS) {
		MBXS = mBXS;
	}

	public String getPARA1() {
		return PARA1;
	}

	public void setPARA1(String pARA1) {
		PARA1 = pARA1;
	}

	public String getPARA2() {
		return PARA2;
	}

	public void setPARA2(String pARA2) {
		PARA2 = pARA2;
	}

	public String getPARA3() {
		return PARA3;
	}

	public void setPARA3(String pARA3) {
		PARA3 = pARA3;
	}

	public String getPARA4() {
		return PARA4;
	}

	public void setPARA4(String pARA4) {
		PARA4 = pARA4;
	}

	public String getPARA5() {
		return PARA5;
	}

	public void setPARA5(String pARA5) {
		PARA5 = pARA5;
	}
}
