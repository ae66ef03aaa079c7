/*
 * Runs a script string through the platform shell as a child process and reports whether it exited
 * with code 0. A caller builds it with the script, may set arguments, extra environment entries, a
 * working directory and an output stream, and then calls execute(). execute() takes its command
 * from getCommand() and starts the process with stderr merged into stdout. It then hands the
 * process and the output stream to an ExecStreamHandler, waits for the process to exit and tears
 * everything down. The settings are read only when execute() runs, so each setter affects the next
 * call.
 */
package com.minedex.dsgc.svcgen.bd.impl.exec;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 执行工具类
 */
public class Exec {

    private String _script;
    /**
     * Starts as an immutable empty list; setArgs keeps the caller's own list, so later changes to
     * that list show up in the next command.
     */
    private List<String> _args;
    /**
     * Null unless setEnv is called; while null, the child gets only the environment it inherits.
     */
    private Map<String, String> _env;
    private File _workDir;
    private OutputStream _outputStream;

    /**
     * 构造器
     * <p>
     * 工作目录默认为 new File("")
     * <p>
     * 输出流默认为 System.out
     *
     * @param script 传给 cmd 或 bash 处理的内容
     */
    public Exec(String script) {
        // These asserts check only when the JVM runs with assertions enabled; otherwise a null
        // value passes through unchecked.
        assert script != null;
        _script = script;
        _args = Collections.emptyList();
        _outputStream = System.out;
        _workDir = new File("");
    }

    /**
     * 设置参数（用于需要传递参数的脚本）
     * <p>
     * 参数清单将追加到执行命令中脚本内容之后
     */
    public void setArgs(String[] args) {
        // Arrays.asList wraps the array without copying it, so later writes to the caller's array
        // change the arguments.
        setArgs(Arrays.asList(args));
    }

    /**
     * 设置参数，同上
     */
    public void setArgs(List<String> args) {
        assert args != null;
        _args = args;
    }

    /**
     * 设置环境变量（用于需要引入额外环境变量的脚本）
     * <p>
     * 该环境变量将追加至 execute() 中 ProcessBuilder 的 environment() 中
     */
    public void setEnv(Map<String, String> env) {
        _env = env;
    }

    /**
     * 设置工作目录，同样用于执行时在特定的目录下工作
     * <p>
     * 更改 execute() 中，ProcessBuilder 的 directory() 的值
     */
    public void setWorkDir(File workDir) {
        assert workDir != null;
        _workDir = workDir;
    }

    /**
     * 设置输出流（默认为 System.out）
     * <p>
     * 可用于调试时获取更多信息
     */
    public void setOutputStream(OutputStream out) {
        assert out != null;
        _outputStream = out;
    }

    /**
     * 主执行方法
     *
     * @return 进程退出码是否为 0，返回 0 即认为脚本处理成功
     * @throws Exception
     */
    public boolean execute() throws Exception {
        List<String> command = getCommand();
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(_workDir);
        pb.redirectErrorStream(true); // 此处将 ErrorStream 合并到 InputStream 中，统一输出

        // 有额外环境变量时设置环境变量
        Map<String, String> env = pb.environment();
        if (_env != null) {
            // putAll overrides inherited variables of the same name; for example, an entry for
            // PATH replaces the parent's PATH for the child only.
            env.putAll(_env);
        }

        // 打开进程，此为核心执行语句
        Process process = pb.start();
        // The handler is started before waitFor so it runs alongside the process, and it is
        // stopped only after the process has exited.
        ExecStreamHandler streamHdlr = new ExecStreamHandler(process, _outputStream);
        streamHdlr.start();

        // 进程等待、关闭，避免出错
        int exit = -1;
        try {
            process.waitFor();
            exit = process.exitValue();
            streamHdlr.stop();
            // Close failures are swallowed so they cannot change an exit code that has already
            // been read.
            try {
                process.getInputStream().close();
            }
            catch (Exception ignore) {
            }
            try {
                process.getErrorStream().close();
            }
            catch (Exception ignore) {
            }
        }
        finally {
            // Runs on both normal exit and interruption, so destroy() is called on the child
            // either way.
            process.destroy();
        }

        // 返回 0 表成功
        return exit == 0;
    }

    // 获取执行命令
    protected List<String> getCommand() {
        // On Windows, script "dir" with args ["/b"] gives [cmd, /c, dir, /b]; on Linux, script
        // "run.sh" with args ["x"] gives [bash, run.sh, x]. The script is added as one element and
        // is not split on spaces here.
        List<String> command = new ArrayList<String>();
        switch (getOS()) {
        case windows:
            command.add("cmd");
            command.add("/c");
            break;
        case linux:
            command.add("bash");
            break;
        default:
            throw new IllegalStateException("Unrecognized OS");
        }

        // 追加脚本内容，如：curl --version
        command.add(_script);

        // 追加脚本参数
        command.addAll(_args);

        return command;
    }

    // 根据 os.name 判断操作系统
    private static OS getOS() {
        String name = System.getProperty("os.name").toLowerCase(Locale.US);
        // Any name without "windows", such as "mac os x", is treated as linux and gets bash;
        // Locale.US keeps the lower-casing independent of the default locale.
        return name.contains("windows") ? OS.windows : OS.linux;
    }

    // 枚举操作系统类型
    private enum OS {
        windows, linux
    }

}
