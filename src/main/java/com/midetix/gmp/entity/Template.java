/*
 * Maps a template header row of gmp_Template, keyed by TEMPLATECODE, and implements Parcelable so
 * a template can be passed between Android components. TemplateItem rows carry the same
 * TEMPLATECODE to belong to a template. The parcel form is the ten strings in declaration order,
 * written by writeToParcel and read back by CREATOR.
 */
package com.midetix.gmp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "gmp_Template")
public class Template implements Parcelable {
	
	@Id
	@Column(name = "TEMPLATECODE")
	private String TEMPLATECODE;//模板编码
	@Column(name = "TEMPLATENAME")
	private String TEMPLATENAME;//模板名称
	/**
	 * Both version fields are strings, so compareTo orders them by characters: "10" comes before
	 * "9".
	 */
	@Column(name = "LOCALVERSION")
	private String LOCALVERSION;//模板的本地版本号
	@Column(name = "TEMPLATEVERSION")
	private String TEMPLATEVERSION;//模板的版本号
	@Column(name = "YBGID")
	private String YBGID;//影班岗ID
	@Column(name = "NOTE")
	private String NOTE;//备注
	@Column(name = "RANDOM")
	private String RANDOM;//是否使用随机
	@Column(name = "PARA1")
	private String PARA1;//是否存在附件 （是：FJ null 不用判断）
	@Column(name = "PARA2")
	private String PARA2;
	@Column(name = "PARA3")
	private String PARA3;

	public String getTEMPLATECODE() {
		return TEMPLATECODE;
	}

	public void setTEMPLATECODE(String TEMPLATECODE) {
		this.TEMPLATECODE = TEMPLATECODE;
	}

	public String getTEMPLATENAME() {
		return TEMPLATENAME;
	}

	public void setTEMPLATENAME(String TEMPLATENAME) {
		this.TEMPLATENAME = TEMPLATENAME;
	}

	public String getLOCALVERSION() {
		return LOCALVERSION;
	}

	public void setLOCALVERSION(String LOCALVERSION) {
		this.LOCALVERSION = LOCALVERSION;
	}

	public String getTEMPLATEVERSION() {
		return TEMPLATEVERSION;
	}

	public void setTEMPLATEVERSION(String TEMPLATEVERSION) {
		this.TEMPLATEVERSION = TEMPLATEVERSION;
	}

	public String getYBGID() {
		return YBGID;
	}

	public void setYBGID(String YBGID) {
		this.YBGID = YBGID;
	}

	public String getNOTE() {
		return NOTE;
	}

	public void setNOTE(String NOTE) {
		this.NOTE = NOTE;
	}

	public String getRANDOM() {
		return RANDOM;
	}

	public void setRANDOM(String RANDOM) {
		this.RANDOM = RANDOM;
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

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		// The k-th string written here is the k-th readString in createFromParcel; a value added
		// before PARA1 in only the writer would be read into PARA1 and shift every later field.
		out.writeString(TEMPLATECODE);
		out.writeString(TEMPLATENAME);
		out.writeString(LOCALVERSION);
		out.writeString(TEMPLATEVERSION);
		out.writeString(YBGID);
		out.writeString(NOTE);
		out.writeString(RANDOM);
		out.writeString(PARA1);
		out.writeString(PARA2);
		out.writeString(PARA3);
	}

	public static final Parcelable.Creator<Template> CREATOR
			= new Parcelable.Creator<Template>() {
		public Template createFromParcel(Parcel in) {
			// Fields are filled directly, in writing order, so no setter logic runs during
			// unparceling.
			Template template = new Template();
			template.TEMPLATECODE = in.readString();
			template.TEMPLATENAME = in.readString();
			template.LOCALVERSION = in.readString();
			template.TEMPLATEVERSION = in.readString();
			template.YBGID = in.readString();
			template.NOTE = in.readString();
			template.RANDOM = in.readString();
			template.PARA1 = in.readString();
			template.PARA2 = in.readString();
			template.PARA3 = in.readString();
			return template;
		}

		public Template[] newArray(int size) {
			return new Template[size];
		}
	};

	/**
	 * Kept explicit so a public no-argument constructor survives if another constructor is added;
	 * createFromParcel relies on it.
	 */
	public Template(){

	}
}
