/*
 * Keeps a local JGit clone of a remote repository, configured through property keys, and serves
 * file reads and directory listings from that clone's working tree. Both read calls first run a
 * throttled init that clones the repository when no .git directory exists yet, or otherwise opens
 * it and pulls. moveToRepo instead runs the init directly under the same static lock, copies a
 * work directory into <projDir>/Resources inside the clone, and then commits those changes and
 * pushes. The credentials, Repository and Git handles are instance fields set by the init and
 * reused by pull, fetch, commit, push and tag, while the lock and timing fields are static and
 * shared by all instances.
 */
package com.minedex.dsgc.svcgen.team.impl;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.svcgen.team.VersionController;
import com.minedex.dsgc.svcgen.team.bean.VCObjBean;
import com.minedex.dsgc.svcgen.utils.CopyFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.filter.PathFilter;

public class GitImpl extends VersionController{
	public static final String KEY_GIT_RESPOSITORY_BASE_URL="GIT_RESPOSITORY_BASE_URL";
	@Deprecated
	private static final String KEY_GIT_RESPOSITORY_LOCAL_DIR="GIT_RESPOSITORY_LOCAL_DIR";
	public static final String KEY_GIT_SVCGEN_RELATIVE_PATH="GIT_SVCGEN_RELATIVE_PATH";
	public static final String KEY_GIT_UN="GIT_RESPOSITORY_UN";
	public static final String KEY_GIT_PD="GIT_RESPOSITORY_PD";
	/**
	 * Clone directory: the inherited base work directory with a '_git' suffix; every path this
	 * class reads, lists or copies into is resolved under it.
	 */
	private String gitLocalWorkDir=LOCAL_VC_WORK_DIR+"_git";
	/**
	 * Built from the username and password properties on each doInitRepo and used for clone, pull,
	 * fetch and push; null until the first init.
	 */
	private CredentialsProvider cre=null;
	
	/**
	 * Handles opened or created by doInitRepo; pull, fetch and tag close them after use, and later
	 * calls keep using the same objects.
	 */
	public Repository repo=null;
	public Git git=null;
	
	
	/**
	 * Static state shared by all instances: initRepo and moveToRepo synchronize on lockObj,
	 * LAST_INIT_TIME holds the epoch millis of the last init attempt, MIN_INTERVAL is the throttle
	 * window in millis, and IS_INITING lets callers skip the lock while another thread is
	 * initializing.
	 */
	public static Object lockObj=new Object();
	public static long LAST_INIT_TIME=0L;
	public static long MIN_INTERVAL=10000L;
	public static boolean IS_INITING=false;
	
	
	
	/**
	 * Returns at once when IS_INITING is set; otherwise, inside the lock, it re-syncs only if more
	 * than MIN_INTERVAL has passed. LAST_INIT_TIME is updated even when the sync is skipped, so
	 * with the 10000 ms window a call 4000 ms after the last one skips and moves the mark, and a
	 * call at 12000 ms (8000 ms after that) skips too.
	 */
	private void initRepo(){
		if(GitImpl.IS_INITING==false){
			synchronized(lockObj){
				IS_INITING=true;
				if(System.currentTimeMillis()-LAST_INIT_TIME>MIN_INTERVAL){
					doInitRepo();
				}
				LAST_INIT_TIME=System.currentTimeMillis();
				IS_INITING=false;
			}
		}
		
	}
	
	/**
	 * Clones into the work directory when no .git folder exists there, otherwise opens the
	 * existing repository and pulls; any exception is logged and not rethrown, so callers go on
	 * with whatever repo and git held before, possibly null.
	 */
	private void doInitRepo(){
		try{
			 cre = new UsernamePasswordCredentialsProvider(FndPropertiesHelper
					.getPropertyValue(GitImpl.KEY_GIT_UN), FndPropertiesHelper
					.getPropertyValue(GitImpl.KEY_GIT_PD));
			 //配置本地仓库路径，填写自己本地目录
			 File baseDir = new File(gitLocalWorkDir);	
			 File gitDir = new File(gitLocalWorkDir, ".git");
			 	
			 if (gitDir.exists()) { //本地仓库已经存在，直接打开
			     	repo = new FileRepositoryBuilder().setGitDir(gitDir).build();
			     	git = new Git(repo);
			     	pullFromRepo();
			 }else{   //第一次，克隆仓库
	            git = Git.cloneRepository()
	            			.setURI(FndPropertiesHelper.getPropertyValue(GitImpl.KEY_GIT_RESPOSITORY_BASE_URL))
	            			.setCredentialsProvider(cre)
	            			.setDirectory(baseDir)
	            			.setProgressMonitor(new SimpleProgressMonitor())
	            			.call();
	            repo = git.getRepository();
			 }
		}catch(Exception e){
			DSGCLogger.error(GitImpl.class.getName(), e, "git仓库初始化出错");
		}
	}
	

	@Override
	public String getFileContentFromRepo(String fileRelativePath) throws Exception {
		this.initRepo();
		// Null or blank paths are rejected before any file access.
		if(fileRelativePath==null || fileRelativePath.trim().length()<=0){
			throw new FileNotFoundException(fileRelativePath);
		}
		// On Windows forward slashes become backslashes; the replacement literal is escaped once
		// for Java and once for replaceAll to yield a single backslash, so 'a/b.xml' becomes
		// 'a\b.xml'.
		if("\\".equals(File.separator)){
			fileRelativePath=fileRelativePath.replaceAll("/", "\\\\");
		}
		File baseDir=getLocalWorkDirFile();
		File f=new File(baseDir,fileRelativePath);
		// The canonical containment check keeps inputs such as '../x' from reading outside the
		// configured base; the file must also exist and be a regular file, otherwise
		// FileNotFoundException is thrown.
		if(isInsideDir(baseDir,f) && f.exists() && f.isFile()){
			// The single-argument FileUtils overload decodes with the platform default charset.
			String fileContent=FileUtils.readFileToString(f);
			return fileContent;
		}else{
			throw new FileNotFoundException(fileRelativePath);
		}
	}
	
	/**
	 * Base for reads and listings: the clone directory, or a subdirectory of it when the
	 * relative-path property is non-blank.
	 */
	private File getLocalWorkDirFile(){
		File f=new File(gitLocalWorkDir);
		
		String gitRelatePath=FndPropertiesHelper.getPropertyValue(GitImpl.KEY_GIT_SVCGEN_RELATIVE_PATH);
		if(gitRelatePath!=null && gitRelatePath.trim().length()>0){
			f=new File(f.getAbsolutePath(),gitRelatePath);
		}
		return f;
	}
	
	/**
	 * Canonical paths resolve '..' and symbolic links; the target counts as inside when it equals
	 * the base or starts with the base plus a separator. The added separator matters: with base
	 * '/w/base', '/w/base2/f' does not start with '/w/base/' and is rejected.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath=baseDir.getCanonicalPath();
		String targetPath=target.getCanonicalPath();
		String basePrefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
	}

	@Override
	public List<VCObjBean> listDirsAndFiles(String dirRelativePath) throws Exception {
		this.initRepo();
		List<VCObjBean> list=new ArrayList<VCObjBean>();
		File baseDir=getLocalWorkDirFile();
		File f=baseDir;
		String svcgenRelativePath="";
		if(dirRelativePath!=null && dirRelativePath.trim().length()>0){
			if("\\".equals(File.separator)){
				dirRelativePath=dirRelativePath.replaceAll("/", "\\\\");
			}
			f=new File(f.getAbsolutePath(),dirRelativePath);
			// The relative path is normalised through File and loses one leading separator, so on
			// Unix '/svc/a' yields 'svc/a' and a child 'x.proxy' is reported as 'svc/a/x.proxy'.
			File svcgenFilePath=new File(dirRelativePath);
			svcgenRelativePath=svcgenFilePath.getPath();
			if(svcgenRelativePath.startsWith(File.separator)){
				svcgenRelativePath=svcgenRelativePath.substring(1);
			}
		}
		if(isInsideDir(baseDir,f) && f.exists() && f.isDirectory()){
			File[] files=f.listFiles();
			if(files!=null){
				for(int i=0;i<files.length;i++){
					// Names starting with '.' are skipped, which hides the .git folder and other
					// dot files.
					if(files[i].getName()!=null && !files[i].getName().startsWith(".")){
						VCObjBean vj=new VCObjBean();
						if(svcgenRelativePath!=null && svcgenRelativePath.trim().length()>0){
							vj.setRelativePath(new File(svcgenRelativePath,files[i].getName()).getPath());
						}else{
							vj.setRelativePath(new File(files[i].getName()).getPath());
						}
						vj.setObjName(files[i].getName());
						vj.setIsDir(files[i].isDirectory()?"Y":"N");
						list.add(vj);
					}
				}
			}
			return list;
		}else{
			// The resolved absolute path is logged before the exception is rethrown.
			Exception e=new FileNotFoundException(dirRelativePath);
			DSGCLogger.error("DSGC_SVCGEN", e,f.getAbsolutePath());
			throw e;
		}
	}

	/**
	 * 从远程仓库中拉取最新代码
	 * @throws Exception
	 */
	public void pullFromRepo() throws Exception{
		// Pulls with the stored credentials, then closes the handles.
		PullCommand pc=git.pull();
        pc.setCredentialsProvider(cre).call();
        close();
	}
	/**
	 * 从远程仓库获取代码
	 * @throws Exception
	 */
    private boolean fetchFromRepo() throws Exception {
        // Fetches with object checking enabled, closes the handles and returns true whenever no
        // exception is thrown.
        FetchCommand pc=git.fetch();
        pc.setCredentialsProvider(cre).setCheckFetchedObjects(true).call();
        close();
        return true;
    }
    
    /**
     * 指定要更新的路径(一般则是相对与git根目录都路径)
     * @param prefix
     * @return
     * @throws Exception
     */
    public boolean commit(String prefix,String message) throws Exception {
        //获取需要提交的文件
    	 fetchFromRepo();
        // Compares the working tree against the index, limited by a path filter that needs '/'
        // separators, so 'P1\Resources' on Windows becomes 'P1/Resources'; only names and change
        // types are produced.
        List<DiffEntry> diffs = git.diff()
                .setSourcePrefix(prefix)
                .setPathFilter(PathFilter.create(prefix.replace(File.separatorChar, '/')))
                .setShowNameAndStatusOnly(true)
                .call();
       ArrayList<String> list = new ArrayList<String>();
       for (DiffEntry diff : diffs) {
           DiffEntry.ChangeType changeType = diff.getChangeType();
           // Only added, modified and copied paths are collected; deletions, renames and other
           // change types fall to the empty default and are neither staged nor committed.
           switch (changeType) {
               case ADD:
                   list.add(diff.getNewPath());
                   break;
               case MODIFY:
                   list.add(diff.getNewPath());
                   break;
               case COPY:
                   list.add(diff.getNewPath());
                   break;
               default:
           }
       }
        // git add <files>
        AddCommand addCommand = git.add();
        for (String path : list) {
            addCommand.addFilepattern(path);
        }
        addCommand.call();
        // git commit -m msg <files>
        CommitCommand commitCommand = git.commit().setMessage(message);
        // setOnly restricts the commit to the collected paths, so anything else already staged
        // stays out of this commit.
        for (String filePath : list) {
        	commitCommand.setOnly(filePath);
        }
        commitCommand.call();
        return true;
    }
    
    
    
    /**
     * 更新远程仓库
     * @throws GitAPIException
     */
    public void push() throws GitAPIException{
        PushCommand pc=git.push();
        // An atomic push asks the remote to apply all ref updates or none; the handles are not
        // closed here.
        pc.setAtomic(true).setCredentialsProvider(cre).call();
    }
    
    /**
     * Creates an annotated tag with the given name and message; force update replaces an existing
     * tag of the same name, and the handles are closed afterwards.
     */
    public void doTag(String message,String name) throws GitAPIException{
    	git.tag().setForceUpdate(true)
	    	 .setName(name)
	    	 .setMessage(message)
	    	 .call();
    	this.close();
    }
    
    /**
     * 关闭
     */
	public void close(){
		// Closes the repository, then the Git wrapper; any exception is swallowed, so a null repo
		// ends the attempt before git.close runs.
		try{
			repo.close();
			git.close();
		}catch(Exception e){}
	}
	
	/**
	 * Prints clone progress to standard output: a line for each task start and end, and each
	 * update's count followed by a dash on the same line; it never reports cancellation.
	 */
	private static class SimpleProgressMonitor implements ProgressMonitor {

		@Override
		public void start(int totalTasks) {
			System.out.println("Starting work on " + totalTasks + " tasks");
		}

		@Override
		public void beginTask(String title, int totalWork) {
			System.out.println("Start " + title + ": " + totalWork);
		}

		@Override
		public void update(int completed) {
			System.out.print(completed + "-");
		}

		@Override
		public void endTask() {
			System.out.println("Done");
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		public void showDuration(boolean enabled) {
		}
	}

	@Override
	public void moveToRepo(String projDir, String workDir) throws Exception {
		// Holds the same static lock as initRepo but calls doInitRepo directly, so the clone or
		// pull runs here regardless of MIN_INTERVAL.
		synchronized(lockObj){
		//克隆或拉取本地仓库
		this.doInitRepo();
		String gitPath=this.gitLocalWorkDir+File.separator;
		// The target inside the clone is <projDir>/Resources, e.g. projDir 'P1' gives
		// 'P1/Resources' on Unix; the same relative path scopes the commit.
		String relSourcePath=projDir+File.separator+"Resources";
		File workResoDir=new File(workDir);
		File gitResoDir=new File(gitPath,relSourcePath);
		CopyFileUtil.copyDir(workResoDir, gitResoDir);
		String message=projDir+"打包资源提交";
		this.commit(relSourcePath, message);
		// The push runs only after commit returns; an exception from the copy or the commit skips
		// it.
		this.push();
		}
	}
	
	/**
	 * Prints the suffix from the last dot ('sfsfs.t.s' gives '.s') and a slash-to-backslash
	 * replacement, then logs the NullPointerException raised by calling equals on a null
	 * reference.
	 */
	public static void main(String[] args) throws Exception {
		String text="sfsfs.t.s";
		int dotIdx=text.lastIndexOf(".");
		String suffix=null;
		if(dotIdx!=-1){
			suffix=text.substring(dotIdx);
		}
		System.out.println(suffix);
		System.out.println("sfsfsf/sfsfs/fsfsfsfsfsf/sfsf".replaceAll("/", "\\\\"));
		String nullText=null;
		try{
			nullText.equals("");
		}catch(Exception e){
			DSGCLogger.error("DSGC_SVCGEN", e, "generate service custom setting failed! servno:");
		}
	}
}
