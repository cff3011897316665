package com.midetix.gmp.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

/**
 * Row of gmp_EquJydqyj. This class is not in DBSDHelper's table list, so neither onCreate nor
 * onUpgrade makes its table in gmp.db.
 */
@Table(name = "gmp_EquJydqyj")
public class EquJydqyj {

	/**
	 * EQUDATASYSID is the key column; records sharing it address the same row.
	 */
	@Id
	@Column(name = "EQUDATASYSID")
	private String EQUDATASYSID; //检验检疫装备业务主键

	/**
	 * EQUCLACODE and SBZLMC are separate columns, and nothing here keeps the code and its name in
	 * step.
	 */
	@Column(name = "EQUCLACODE")
	private String EQUCLACODE; //设备种类编码

	@Column(name = "EQULOGCODE")
	private String EQULOGCODE; //装备代码

	@Column(name = "USEORGNAME")
	private String USEORGNAME; //装备使用单位名称

	@Column(name = "SBZLMC")
	private String SBZLMC; //设备种类名称

	@Column(name = "EQUCODE")
	private String EQUCODE; //装备编码（设备编号）

	/**
	 * Both inspection dates are plain text. Nothing here parses or compares them, so any format
	 * the source gives is stored unchanged.
	 */
	@Column(name = "NINSPDATE")
	private String NINSPDATE; //本次检验日期

	@Column(name = "OYNINSPDATE")
	private String OYNINSPDATE; //下次检验日期

	@Column(name = "INSRESULT")
	private String INSRESULT; //检验结论

	/**
	 * SYZT and USSTATUS carry the same description but are separate columns with separate
	 * accessors. Setting one does not touch the other.
	 */
	@Column(name = "SYZT")
	private String SYZT; //使用状态

	@Column(name = "USSTATUS")
	private String USSTATUS; //使用状态

	/**
	 * EQULOCARECOD and AREANAME are stored independently; a change to the code does not update the
	 * name.
	 */
	@Column(name = "EQULOCARECOD")
	private String EQULOCARECOD; //装备所属行政区划代码

	@Column(name = "AREANAME")
	private String AREANAME; //装备所属行政区划名称

	@Column(name = "PRONO")
	private String PRONO; //产品登记号（产品出厂编号）

	@Column(name = "EQUIPNAME")
	private String EQUIPNAME; //装备名称

	@Column(name = "EQULOCADDR")
	private String EQULOCADDR; //装备放置地点

	@Column(name = "EQUIPMODEL")
	private String EQUIPMODEL; //规格型号

	@Column(name = "MAIORGSYSID")
	private String MAIORGSYSID; //安装维修保养单位业务主键

	@Column(name = "MAIORGNAME")
	private String MAIORGNAME; //安装维修保养单位名称

	/**
	 * STATE is free text. This class does not limit it to the registered or not filled values
	 * named in its comment.
	 */
	@Column(name = "STATE")
	private String STATE; //状态（已登记或补录未填写）

	/**
	 * USEORGSYSNO is separate from USEORGNAME; neither is derived from the other.
	 */
	@Column(name = "USEORGSYSNO")
	private String USEORGSYSNO; //装备使用单位代码（组织机构代码）
	/**
	 * 获取使用单位
	 *
	 * @return USEORGNAME
	 */
	public String getUSEORGNAME() {
		return USEORGNAME;
	}

	/**
	 * 设置使用单位
	 *
	 *
	 */
	public void setUSEORGNAME(String USEORGNAME) {
		this.USEORGNAME = USEORGNAME;
	}


	/**
	 * 获取所属地区编码
	 *
	 * @return EQULOCARECOD
	 */
	public String getEQULOCARECOD() {
		return EQULOCARECOD;
	}

	/**
	 * 设置所属地区编码
	 *
	 *
	 */
	public void setEQULOCARECOD(String EQULOCARECOD) {
		this.EQULOCARECOD = EQULOCARECOD;
	}

	/**
	 * 获取所属地区
	 *
	 * @return AREANAME
	 */
	public String getAREANAME() {
		return AREANAME;
	}

	/**
	 * 设置所属地区
	 *
	 *
	 */
	public void setAREANAME(String AREANAME) {
		this.AREANAME = AREANAME;
	}



	/**
	 * 获取产品编号
	 *
	 * @return PRONO
	 */
	public String getPRONO() {
		return PRONO;
	}

	/**
	 * 设置产品编号
	 *
	 *
	 */
	public void setPRONO(String PRONO) {
		this.PRONO = PRONO;
	}
	/**
	 * 获取装备名称
	 *
	 * @return EQUIPNAME
	 */
	public String getEQUIPNAME() {
		return EQUIPNAME;
	}

	/**
	 * 设置装备名称
	 *
	 *
	 */
	public void setEQUIPNAME(String EQUIPNAME) {
		this.EQUIPNAME = EQUIPNAME;
	}


	/**
	 * 获取本次检验日期
	 *
	 * @return NINSPDATE
	 */
	public String getNINSPDATE() {
		return NINSPDATE;
	}

	/**
	 * 设置本次检验日期
	 *
	 *
	 */
	public void setNINSPDATE(String NINSPDATE) {
		this.NINSPDATE = NINSPDATE;
	}
	/**
	 * 获取下次检验日期
	 *
	 * @return OYNINSPDATE
	 */
	public String getOYNINSPDATE() {
		return OYNINSPDATE;
	}

	/**
	 * 设置下次检验日期
	 *
	 *
	 */
	public void setOYNINSPDATE(String OYNINSPDATE) {
		this.OYNINSPDATE = OYNINSPDATE;
	}


	/**
	 * 获取设备状态
	 *
	 * @return USSTATUS
	 */
	public String getUSSTATUS() {
		return USSTATUS;
	}

	/**
	 * 设置设备状态
	 *
	 *
	 */
	public void setUSSTATUS(String USSTATUS) {
		this.USSTATUS = USSTATUS;
	}

	/**
	 * 获取安装维修保养单位业务主键
	 *
	 * @return MAIORGSYSID
	 */
	public String getMAIORGSYSID() {
		return MAIORGSYSID;
	}

	/**
	 * 设置安装维修保养单位业务主键
	 *
	 *
	 */
	public void setMAIORGSYSID(String MAIORGSYSID) {
		this.MAIORGSYSID = MAIORGSYSID;
	}

	/**
	 * 获取安装维修保养单位名称
	 *
	 * @return MAIORGNAME
	 */
	public String getMAIORGNAME() {
		return MAIORGNAME;
	}

	/**
	 * 设置安装维修保养单位名称
	 *
	 *
	 */
	public void setMAIORGNAME(String MAIORGNAME) {
		this.MAIORGNAME = MAIORGNAME;
	}

	/**
	 * 获取状态
	 *
	 * @return STATE
	 */
	public String getSTATE() {
		return STATE;
	}

	/**
	 * 设置状态
	 *
	 *
	 */
	public void setSTATE(String STATE) {
		this.STATE = STATE;
	}


	/**
	 * 获取规格型号
	 *
	 * @return EQUIPMODEL
	 */
	public String getEQUIPMODEL() {
		return EQUIPMODEL;
	}

	/**
	 * 设置规格型号
	 *
	 *
	 */
	public void setEQUIPMODEL(String EQUIPMODEL) {
		this.EQUIPMODEL = EQUIPMODEL;
	}



	/**
	 * 获取装备放置地点
	 *
	 * @return EQULOCADDR
	 */
	public String getEQULOCADDR() {
		return EQULOCADDR;
	}

	/**
	 * 设置装备放置地点
	 *
	 *
	 */
	public void setEQULOCADDR(String EQULOCADDR) {
		this.EQULOCADDR = EQULOCADDR;
	}
	/**
	 * 获取使用状态
	 *
	 * @return SYZT
	 */
	public String getSYZT() {
		return SYZT;
	}

	/**
	 * 设置使用状态
	 * @param SYZT 使用状态
	 *
	 */
	public void setSYZT(String SYZT) {
		this.SYZT = SYZT;
	}
	/**
	 * 获取设备种类名称
	 *
	 * @return SBZLMC
	 */
	public String getSBZLMC() {
		return SBZLMC;
	}

	/**
	 * 设置设备种类名称
	 * @param SBZLMC 设备种类名称
	 */
	public void setSBZLMC(String SBZLMC) {
		this.SBZLMC = SBZLMC;
	}

	/**
	 * 获取结论
	 * @return INSRESULT
	 */
	public String getINSRESULT() {
		return INSRESULT;
	}

	/**
	 * 设置结论
	 * @param INSRESULT 结论
	 */
	public void setINSRESULT(String INSRESULT) {
		this.INSRESULT = INSRESULT;
	}

	/**
	 * 获取业务主键
	 * @return EQUDATASYSID
	 */
	public String getEQUDATASYSID() {
		return EQUDATASYSID;
	}

	/**
	 * 设置业务主键
	 * @param EQUDATASYSID 业务主键
	 *
	 */
	public void setEQUDATASYSID(String EQUDATASYSID) {
		this.EQUDATASYSID = EQUDATASYSID;
	}
	/**
	 * 获取设备种类编码
	 *
	 * @return EQUCLACODE
	 */
	public String getEQUCLACODE() {
		return EQUCLACODE;
	}

	/**
	 * 设置设备种类编码
	 * @param EQUCLACODE 设备种类编码
	 *
	 */
	public void setEQUCLACODE(String EQUCLACODE) {
		this.EQUCLACODE = EQUCLACODE;
	}
	/**
	 * 获取装备代码
	 *
	 * @return EQULOGCODE
	 */
	public String getEQULOGCODE() {
		return EQULOGCODE;
	}

	/**
	 * 设置装备代码
	 * @param EQULOGCODE 装备代码
	 *
	 */
	public void setEQULOGCODE(String EQULOGCODE) {
		this.EQULOGCODE = EQULOGCODE;
	}
	/**
	 * 获取装备编码
	 *
	 * @return EQUCODE
	 */
	public String getEQUCODE() {
		return EQUCODE;
	}

	/**
	 * 设置装备编码
	 * @param EQUCODE 装备编码
	 *
	 */
	public void setEQUCODE(String EQUCODE) {
		this.EQUCODE = EQUCODE;
	}
	/**
	 * 获取使用单位代码
	 *
	 * @return USEORGSYSNO
	 */
	public String getUSEORGSYSNO() {
		return USEORGSYSNO;
	}

	/**
	 * 设置使用单位代码
	 * @param USEORGSYSNO 使用单位代码
	 *
	 */
	public void setUSEORGSYSNO(String USEORGSYSNO) {
		this.USEORGSYSNO = USEORGSYSNO;
	}
}
