/*
 * Maps one item row of gmp_TemplateItem, keyed by SYSID; its TEMPLATECODE ties the item to a
 * gmp_Template row.
 */
package com.midetix.gmp.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "gmp_TemplateItem")
public class TemplateItem{
	
	@Id
	@Column(name = "SYSID")
	private String SYSID;//模板框架明细系统子表
	@Column(name = "TEMPLATECODE")
	private String TEMPLATECODE;//模板框架系统表的主键
	@Column(name = "NAME")
	private String NAME;//子类项目名称
	/**
	 * The annotation types this column INTEGER while the field stays a String, so comparing two
	 * SEQNUM values in Java is by characters: "10" sorts before "2".
	 */
	@Column(name = "SEQNUM",type = "INTEGER")
	private String SEQNUM;//序列号
	/**
	 * MUST is a marker string; no boolean is derived from it here.
	 */
	@Column(name = "MUST")//是否必须存在 （是：MUST null：随机产生或不用）
	private String MUST;
	/**
	 * PARA1 means different things by item type; its getter and setter do no conversion, so a
	 * maximum is kept as text.
	 */
	@Column(name = "PARA1")// INTEGER类型的话 PARA1存放的是最大值 ，否则根据是否为null判断是否为下拉框
	private String PARA1;
	@Column(name = "PARA2")
	private String PARA2;
	@Column(name = "PARA3")
	private String PARA3;

	public String getSYSID() {
		return SYSID;
	}

	public void setSYSID(String SYSID) {
		this.SYSID = SYSID;
	}

	public String getTEMPLATECODE() {
		return TEMPLATECODE;
	}

	public void setTEMPLATECODE(String TEMPLATECODE) {
		this.TEMPLATECODE = TEMPLATECODE;
	}

	public String getNAME() {
		return NAME;
	}

	public void setNAME(String NAME) {
		this.NAME = NAME;
	}

	public String getSEQNUM() {
		return SEQNUM;
	}

	public void setSEQNUM(String SEQNUM) {
		this.SEQNUM = SEQNUM;
	}

	public String getMUST() {
		return MUST;
	}

	public void setMUST(String MUST) {
		this.MUST = MUST;
	}

	public String getPARA1() {
		return PARA1;
	}

	public void setPARA1(String PARA1) {
		this.PARA1 = PARA1;
	}

	public String getPARA2() {
		return PARA2;
	}

	public void setPARA2(String PARA2) {
		this.PARA2 = PARA2;
	}

	public String getPARA3() {
		return PARA3;
	}

	public void setPARA3(String PARA3) {
		this.PARA3 = PARA3;
	}
}
