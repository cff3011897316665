/*
 * Maps a row of gmp_SceneSign, keyed by SYSID, with four text columns and plain accessors that do
 * no checks.
 */
package com.midetix.gmp.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "gmp_SceneSign")
public class SceneSign {

    /**
     * Databases older than version 4 gain the SYSID and COLUMN columns through upgrade step 3 in
     * DBSDHelper.
     */
    @Id
    @Column(name = "SYSID")
    private String SYSID;
    @Column(name = "YWLSH")
    private String YWLSH;
    @Column(name = "COLUMN")
    private String COLUMN;
    /**
     * File path held as text; this class does not check that it exists.
     */
    @Column(name = "PATH")
    private String PATH;

    public String getYWLSH() {
        return YWLSH;
    }

    public void setYWLSH(String YWLSH) {
        this.YWLSH = YWLSH;
    }

    public String getPATH() {
        return PATH;
    }

    public void setPATH(String PATH) {
        this.PATH = PATH;
    }

    public String getCOLUMN() {
        return COLUMN;
    }

    public void setCOLUMN(String COLUMN) {
        this.COLUMN = COLUMN;
    }

    public String getSYSID() {
        return SYSID;
    }

    public void setSYSID(String SYSID) {
        this.SYSID = SYSID;
    }
}
