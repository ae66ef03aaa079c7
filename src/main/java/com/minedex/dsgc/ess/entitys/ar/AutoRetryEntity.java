/*
 * Scheduled job entity whose scheduling step does no work and always reports failure by returning
 * false.
 */
package com.minedex.dsgc.ess.entitys.ar;

import com.minedex.dsgc.ess.entitys.DEssJobEntity;

import java.sql.Connection;

public class AutoRetryEntity extends DEssJobEntity {

	@Override
	protected boolean exeSchedulingJob(Connection exeSJConn) throws Exception {
		return false;
	}

}
