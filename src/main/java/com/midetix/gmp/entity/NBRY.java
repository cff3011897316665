/*
 * Holds a row of gmp_NBRY, keyed by account number, and implements Parcelable so an instance can
 * travel in an Intent or Bundle. The parcel form is the four strings in field order, written by
 * writeToParcel and read back by CREATOR.
 */
package com.midetix.gmp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "gmp_NBRY")
public class NBRY implements Parcelable {

	@Id
	@Column(name = "ACCUSERNO")
	private String ACCUSERNO;
	@Column(name = "NAME")
	private String NAME;//姓名
	@Column(name = "USEDEPTSYSID")
	private String USEDEPTSYSID;
	@Column(name = "USEDEPTNAME")
	private String USEDEPTNAME;

	public String getACCUSERNO() {
		return ACCUSERNO;
	}

	public void setACCUSERNO(String ACCUSERNO) {
		this.ACCUSERNO = ACCUSERNO;
	}

	public String getNAME() {
		return NAME;
	}

	public void setNAME(String NAME) {
		this.NAME = NAME;
	}

	public String getUSEDEPTSYSID() {
		return USEDEPTSYSID;
	}

	public void setUSEDEPTSYSID(String USEDEPTSYSID) {
		this.USEDEPTSYSID = USEDEPTSYSID;
	}

	public String getUSEDEPTNAME() {
		return USEDEPTNAME;
	}

	public void setUSEDEPTNAME(String USEDEPTNAME) {
		this.USEDEPTNAME = USEDEPTNAME;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		 // This order is the parcel format; a new field must be written and read at the same
		 // position or every later value shifts.
		 out.writeString(ACCUSERNO);
		 out.writeString(NAME);
		 out.writeString(USEDEPTSYSID);
		 out.writeString(USEDEPTNAME);
	}

	public static final Parcelable.Creator<NBRY> CREATOR
	        = new Parcelable.Creator<NBRY>() {
	    public NBRY createFromParcel(Parcel in) {
	        NBRY nbry = new NBRY();
	        nbry.ACCUSERNO = in.readString();
	        nbry.NAME = in.readString();
	        nbry.USEDEPTSYSID = in.readString();
	        nbry.USEDEPTNAME = in.readString();
	        return nbry;
	    }

	    public NBRY[] newArray(int size) {
	        return new NBRY[size];
	    }
	};
	
	/**
	 * createFromParcel builds instances through this public no-argument constructor.
	 */
	public NBRY(){
		
	}
	

}
