/*
 * Maps gmp_Time, keyed by ID, with total and start times as text; DBSDHelper leaves Time out of
 * the tables it creates and drops gmp_Time in upgrade step 10.
 */
package com.midetix.gmp.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "gmp_Time")
public class Time {

	@Id
	@Column(name = "ID")
	private String ID;
	@Column(name = "TOTALTIME")
	private String TOTALTIME;//总用时
	@Column(name = " STARTTIME")
	private String STARTTIME;//开始时间

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getSTARTTIME() {
		return STARTTIME;
	}

	public void setSTARTTIME(String STARTTIME) {
		this.STARTTIME = STARTTIME;
	}

	public String getTOTALTIME() {
		return TOTALTIME;
	}

	public void setTOTALTIME(String TOTALTIME) {
		this.TOTALTIME = TOTALTIME;
	}
}
