/*
 * Holds the message patterns that DSGCLogger looks up by ID. Each key is "DSGC-" plus a six-digit
 * message ID, and each value is a MessageFormat pattern whose {n} slots are filled in order from
 * the logging call's arguments.
 */
package com.minedex.dsgc.common.logger;

import java.util.ListResourceBundle;

public class DSGCLoggerLocalizer extends ListResourceBundle {
	/**
	 * Key and pattern pairs. A new message needs a row here and a DSGCLogger call using the same
	 * ID. A single quote in a pattern starts MessageFormat quoting and must be doubled to print
	 * literally.
	 */
	static final Object[][] contents = new Object[][] { 
/*access ctrl control*/
/*info*/	{"DSGC-110001" , "Access control checking passed! [User:\"{0}\",URI:\"{1}\",OP:\"{2}\",Client:\"{3}\"]"},	
/*warning*/	{"DSGC-210002" , "Access control checking refused![User:\"{0}\",URI:\"{1}\",OP:\"{2}\",Client:\"{3}\"],Subject:{4}"}, 
/*error*/	{"DSGC-320001" , "The cust reporter has raised a error in message handling!"},	

		
/*process control*/
/*info*/	{"DSGC-130001" , "The process [{0}] has been started with {1} threads!"},
			{"DSGC-130002" , "The process [{0}] waiting for a lock time out,will try again later..."},
			{"DSGC-130003" , "The process [{0}] statistics threads[allow_max:{1},cur:{2},avg:{3},max:{4}];"+
							 "cost[avg:{5}ms,max:{6}ms,min:{7}ms];run_times[all:{8},failed:{9}];"+
							 "load_task[avg:{10}ms,max:{11}ms,min:{12}ms]; time total:{13}seconds."},
			{"DSGC-130004" , "the process configuration auto refresh successfully!"},
			
/*warning*/	{"DSGC-230001" , "The process [{0}] has been flaged to destory !"},
			{"DSGC-230002" , "The timeout thread [{0}] of process [{1}] has been purged by self-tuning! thread info:{2}"},
			{"DSGC-230003" , "{0} thread of process [{1}] has been purged by self-tuning!"},
			{"DSGC-230004" , "waiting the process [{0}] to stop:  {1} thread is running......"},
			{"DSGC-230005" , "The process [{0}] has been stoped successfully!"},
/*error*/	{"DSGC-330001" , "The process configuration loaded failed!"},	
			
/*config cache control*/
/*info*/	{"DSGC-140001" , "loaded the cache [{0}] => {1}ms"},
			{"DSGC-140002" , "cache refresh starting.... the user\uff1a[{0}],cache range\uff1a[{1}]"},
			{"DSGC-140003" , "cache refresh finished successfully! => {0}ms"},
			{"DSGC-140004" , "cache recovery from file store successfully!"},
/*error*/	{"DSGC-340001" , "error raised in cache refresh!"},
			{"DSGC-340002" , "persisten cache failed!"},
			{"DSGC-340003" , "recovery from cache file store failed!"},
			{"DSGC-340004" , "persisten Queue [{0}] failed!"},
			{"DSGC-340005" , "recovery Queue [{0}] from backup file [{1}] failed!"},
			{"DSGC-340006" , "load message into Queue [{0}] from file [{1}] failed!"},
			
		
	};

	@Override
	public Object[][] getContents() {
		// Returns the shared static array itself; ListResourceBundle builds its lookup table from
		// it on first access.
		return contents;
	}

}
