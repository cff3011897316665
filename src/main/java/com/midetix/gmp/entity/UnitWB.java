/*
 * Holds one gmp_unitWB row: an identifier column and a second string column, each with a getter
 * and setter.
 */
package com.midetix.gmp.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "gmp_unitWB")
public class UnitWB {


	@Id
	@Column(name = "WBDW_ID")
	private String WBDW_ID;
	@Column(name = "WBDW_MC")
	private String WBDW_MC;

	public String getWBDW_ID() {
		return WBDW_ID;
	}

	/**
	 * Needs this., since the parameter has the same name as the field it sets.
	 */
	public void setWBDW_ID(String WBDW_ID) {
		this.WBDW_ID = WBDW_ID;
	}

	public String getWBDW_MC() {
		return WBDW_MC;
	}

	public void setWBDW_MC(String WBDW_MC) {
		this.WBDW_MC = WBDW_MC;
	}
}
