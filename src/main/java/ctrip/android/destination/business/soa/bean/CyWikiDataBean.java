/*
 * One guide's id and content hash as listed in CyWikiInfoByDistrictIdResponse; the hash starts
 * empty.
 */
package ctrip.android.destination.business.soa.bean;

import java.io.Serializable;

/**
 * A guide's current hash on the server.
 */
public class CyWikiDataBean implements Serializable {
    public long cyDestId;
    public String jsonHash = "";
}
