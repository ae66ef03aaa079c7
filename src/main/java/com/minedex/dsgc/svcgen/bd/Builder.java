package com.minedex.dsgc.svcgen.bd;

import com.minedex.dsgc.common.bean.RtnMsgBean;

/**
 * Subclasses report success or failure through the returned RtnMsgBean.
 */
public abstract class Builder {
	
	/**
	 * 构建并且打包文件，把指定的文件打在同一个OSB jar包内。
	 * 
	 * @param loginUser 登陆用户
	 * @param projectPath 项目路径
	 * @param files 需要打包的文件
	 * @return RtnMsgBean
	 */
	public abstract RtnMsgBean build(String loginUser, String projectPath, String[] files);

}
