/*
 * Abstract build step that takes a user, work directory and file list and reports the result in a
 * bean.
 */
package com.minedex.dsgc.common.svcgen.bd;

import com.minedex.dsgc.common.bean.RtnMsgBean;

public abstract class Builder {

    public abstract RtnMsgBean build(String loginUser, String workDir, String[] buildFiles);


}
