package com.minedex.dsgc.svcgen.team;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.svcgen.team.bean.VCObjBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class VersionController {
	
	/**
	 * Local working copies live under the vc folder of DSGC_HOME.
	 */
	public static final String LOCAL_VC_WORK_DIR = SystemEnvConstants.DSGC_HOME+File.separator+"vc";
				
	/**
	 * in repo
	 * listDirsAndFiles('/dir').getIsDir()='Y'  
	 * listDirsAndFiles('/dir/filename').getIsDir()='N'
	 * @param dir 相对路径
	 * @throws Exception
	 */
	public abstract List<VCObjBean> listDirsAndFiles(String dir) throws Exception;
	
	/**
	 * list all subdirectories and files of dir; directories and names without '.' are never filtered
	 * @param dirRelativePath
	 * @param filter suffixes (starting at the first '.') or full file names
	 * @param filterType  true, drop files matching the filter; false, keep only files matching the filter
	 * @throws Exception
	 */
	public List<VCObjBean> listDirsAndFiles(String dirRelativePath,Set<String> filter ,boolean filterType) throws Exception{
		List<VCObjBean> res= new ArrayList<VCObjBean>();
		List<VCObjBean> tmp=this.listDirsAndFiles(dirRelativePath);
		
		// With no filter, or no listing, the unfiltered listing itself is returned, not a copy.
		if(tmp==null || filter==null || filter.isEmpty())
			return tmp;
		
		Iterator<VCObjBean> iters=tmp.iterator();
		
		while(iters.hasNext()) {
			VCObjBean t=iters.next();
						
			boolean drop=false;
			
			if(!"Y".equals(t.getIsDir())&&t.getObjName()!=null) {
				// The suffix starts at the first dot, so "a.tar.gz" gives ".tar.gz" and a filter
				// of ".gz" does not match it.
				int idx=t.getObjName().indexOf(".");
				// Files without a dot are always kept, in both filter modes.
				if(idx!=-1) {
					String suffix=t.getObjName().substring(idx);
					// A match is either the suffix or the whole file name, e.g. "pom.xml" matches
					// a filter holding ".xml" or "pom.xml".
					if(filterType) {
						//排除这些
						if((suffix!=null&&filter.contains(suffix))||(filter.contains(t.getObjName()))) {
							drop=true;
						}
					}else {
						//只保留这些
						if(!(((suffix!=null)&&filter.contains(suffix))||(filter.contains(t.getObjName())))) {
							drop=true;
						}
					}
				}
			}
			
			if(!drop) {
				res.add(t);
			}			
		}		
		return res;
	}
	
		
	
	
	/**
	 * @param filePath relative path
	 */
	public abstract String getFileContentFromRepo(String filePath) throws Exception;

	/**
	 * 
	 * @param remoteFile is relative path
	 * @param localFile is absoluate path
	 * @throws Exception
	 */
	public abstract void moveToRepo(String remoteFile, String localFile) throws Exception;


}
