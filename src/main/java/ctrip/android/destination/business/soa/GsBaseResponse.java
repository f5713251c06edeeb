package ctrip.android.destination.business.soa;

import java.io.Serializable;

/**
 * Common base of the guide server's answers; the callbacks bound their type parameter to it.
 */
public class GsBaseResponse implements Serializable {
}
