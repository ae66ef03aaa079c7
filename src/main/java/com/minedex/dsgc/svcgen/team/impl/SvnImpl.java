/*
 * Reads files and lists directories straight from a Subversion repository through SVNKit, with no
 * local working copy. Each call joins the base URL property with a relative path and opens a
 * repository handle rooted at that URL, then queries the latest revision. The handle comes from a
 * client manager built in the constructor with the username and password properties. Listings are
 * returned as VCObjBean entries and also printed to standard output.
 */
package com.minedex.dsgc.svcgen.team.impl;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.svcgen.team.VersionController;
import com.minedex.dsgc.svcgen.team.bean.VCObjBean;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * 微代码从svn仓库中获取文件实现类
 *
 */
public class SvnImpl extends VersionController {
	//svn仓库地址，已window为例:svn://192.168.1.158/aaa/bbb/ccc
	public static final String KEY_SVN_RESPOSITORY_BASE_URL="SVN_RESPOSITORY_BASE_URL";
	//svn仓库本地的描述路径，以window为例:D:/temp/product
	@Deprecated
	private static final String KEY_SVN_RESPOSITORY_LOCAL_DIR="SVN_RESPOSITORY_LOCAL_DIR";
	//svn仓库登录用户名
	public static final String KEY_SVN_UN="SVN_RESPOSITORY_UN";
	//svn仓库登录密码
	public static final String KEY_SVN_PD="SVN_RESPOSITORY_PD";
	
	private String svnLocalWorkDir=VersionController.LOCAL_VC_WORK_DIR+"_svn";
	private SVNClientManager manager;
	
	
	static{
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
	}
	
	/**
	 * The manager carries default options and the credentials from the username and password
	 * properties for every repository it creates.
	 */
	public SvnImpl(){
		//选项
        DefaultSVNOptions options = new DefaultSVNOptions();  
        //svn登录的用户名和密码初始化manager
        manager=SVNClientManager.newInstance(options, 
        		FndPropertiesHelper.getPropertyValue(SvnImpl.KEY_SVN_UN),
        		FndPropertiesHelper.getPropertyValue(SvnImpl.KEY_SVN_PD));
	}
	
	

	@Override
	public String getFileContentFromRepo(String fileRelativePath) throws Exception {
		String doc=null;
		ByteArrayOutputStream outputStream=null;
		SVNRepository repository=this.createRepository(fileRelativePath);
		try{
			outputStream=new ByteArrayOutputStream();
			SVNProperties properties=new SVNProperties();
			// The handle is rooted at the file's own URL, so the empty path names the file itself;
			// revision -1 asks for the latest revision.
			repository.getFile("", -1, properties, outputStream);
			outputStream.flush();
			// Content is decoded as UTF-8.
			doc=new String(outputStream.toByteArray(),Charset.forName("utf-8"));
		}finally{
			outputStream.close();
		}
		return doc;
	}
	
	private SVNRepository createRepository(String fileRelativePath) throws Exception{ 
		if (fileRelativePath != null) {
			String url = FndPropertiesHelper.getPropertyValue(SvnImpl.KEY_SVN_RESPOSITORY_BASE_URL);
			if (url.endsWith("/")) {
				if (fileRelativePath.startsWith("/")) {
					url = url.substring(0, url.lastIndexOf("/")) + fileRelativePath;
				} else {
					url = url + fileRelativePath;
				}
			} else if (fileRelativePath.startsWith("/")) {
				url = url + fileRelativePath;
			} else {
				url = url + "/" + fileRelativePath;
			}
			// Prints the resolved URL to standard output.
			System.out.println("=====>svn-url:" + url);
			return manager.createRepository(SVNURL.parseURIEncoded(url), true);
		}
		return null;
	}

	@Override
	public List<VCObjBean> listDirsAndFiles(String dirRelativePath) throws Exception {
		List<VCObjBean> res = new ArrayList<VCObjBean>();
		
		// Null becomes empty, then one leading and one trailing slash are removed, so '/a/b/'
		// becomes 'a/b' and '' lists the base URL itself.
		if (dirRelativePath == null) {
			dirRelativePath = "";
		}
		if (dirRelativePath.startsWith("/")) {
			dirRelativePath = dirRelativePath.substring(1);
			if (dirRelativePath == null) {
				dirRelativePath = "";
			}
		}
		if (dirRelativePath.endsWith("/")) {
			dirRelativePath = dirRelativePath.substring(0, dirRelativePath.length() - 1);
			if (dirRelativePath == null) {
				dirRelativePath = "";
			}
		}
		SVNRepository repository=createRepository(dirRelativePath);
		// Lists the directory's entries at the latest revision; no properties are requested and
		// the returned collection is used.
		Collection<SVNDirEntry> list=repository.getDir("", -1L, null, (List)null);
		
		List<SVNDirEntry> entryList = new ArrayList<SVNDirEntry>(list.size());
		entryList.addAll(list);
		Iterator<SVNDirEntry> iters=entryList.iterator();
		while(iters.hasNext()){
			SVNDirEntry entry = iters.next();
			VCObjBean vcj=new VCObjBean();
			// Any kind other than a directory, files included, is flagged 'N'.
			if(entry.getKind()==SVNNodeKind.DIR){
				vcj.setIsDir("Y");
			}else{
				vcj.setIsDir("N");
			}
			vcj.setObjName(entry.getName());
			// Child paths join the normalised prefix with '/', e.g. 'a/b' plus 'x.proxy' gives
			// 'a/b/x.proxy'; at the root the bare name is used.
			if(dirRelativePath!=null && dirRelativePath.length()>0){
				vcj.setRelativePath(dirRelativePath+"/"+entry.getName());
			}else{
				vcj.setRelativePath(entry.getName());
			}
			
			res.add(vcj);
		}
		
		Iterator<VCObjBean> tt=res.iterator();
		while(tt.hasNext()){
			VCObjBean vcj=tt.next();
			System.out.println(vcj.getObjName()+"  "+vcj.getIsDir()+" "+vcj.getRelativePath());
		}
		return res;
	}

	@Override
	public void moveToRepo(String projDir, String workDir) throws Exception {
		
	}
	
	public static void main(String[] args) throws Exception {
		String url = "ProxyServices/HRSubScributePS.proxy";
		SvnImpl svn=new SvnImpl();
		List<VCObjBean> res=svn.listDirsAndFiles(url, null, true);
		Iterator<VCObjBean> iters=res.iterator();
		while(iters.hasNext()){
			VCObjBean vcj=iters.next();
			System.out.println(vcj.getObjName()+"  "+vcj.getIsDir()+" "+vcj.getRelativePath());
		} 
	}


}
