/*
 * Is a reporting message-driven bean that first offers each JMS message to CustReportHandler under
 * the anonymous user. It runs the inherited ReportingMDB.onMessage only when the custom result is
 * RES_NO_HANDLED. A HandleRes holder carries that result out of the privileged action. The static
 * message counter and the inherited start and end times are updated around successful custom
 * handling.
 */
package com.minedex.dsgc.osb.rpt;

import com.bea.wli.reporting.jmsprovider.runtime.ReportingMDB;
import com.bea.wli.reporting.jmsprovider.utils.ReportingUtil;
import com.bea.wli.sb.util.security.SecurityUtils;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.osb.rpt.bean.HandleRes;

import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;

import weblogic.security.SubjectUtils;

public class CustReportingMDB extends ReportingMDB {

	private static AtomicInteger messageCount = new AtomicInteger(0);
	private static Logger debugLogger = ReportingUtil.getLogger();

	@Override
	public void onMessage(final Message msg) {

		// A holder is used because the anonymous PrivilegedAction cannot assign a local variable
		// of onMessage.
		final HandleRes res = new HandleRes();

		SecurityUtils.executeAs(SubjectUtils.getAnonymousUser(), new PrivilegedAction() {

			public Void run() {
				CustReportingMDB.this.custOnMessage(msg, res);
				return null;
			}
		});

		// 执行原来逻辑
		// 如果未被定制处理ReportMsg
		if(res.extHandleRes == CustReportHandler.RES_NO_HANDLED) {
			super.onMessage(msg);
		}
	}



	/**
	 * Only messages whose MSGTYPE is 1 reach the custom handler; other types leave res untouched.
	 * Errors and exceptions are logged and swallowed, so onMessage still runs its fallback check
	 * on whatever value res then holds.
	 */
	private void custOnMessage(Message msg,HandleRes res) {
		try {
			 
			int msgType = msg.getIntProperty("MSGTYPE");

			if (msgType == 1) {
				if (instrumentationFlag) {
					updateStartTime(System.currentTimeMillis());
				}

				//定制消息处理,res为RES_HANDLED时表示消息已经处理
				res.extHandleRes = CustReportHandler.handleRptMsg(msg);
				if (res.extHandleRes == CustReportHandler.RES_HANDLED) {
					if (instrumentationFlag) {
						updateEndTime(System.currentTimeMillis());
					}
					// Counts only messages the custom handler reports as handled.
					messageCount.getAndIncrement();
					if (msgType == 3) {
						if (instrumentationFlag) {
							debugLogger.log(Level.FINE,
									"Total time taken " + messageCount + " no of messages is " + (endTime.get() - startTime.get()) + " ms");
						}
						messageCount.getAndSet(0);
						startTime.set(0);
						endTime.set(0);
					}
				}

			}

		} catch (Error e) {
			DSGCLogger.CustReportingMDBError(e);
		} catch (Exception e) {
			DSGCLogger.CustReportingMDBError(e);
		}

	}


}
