/*
 * STAND-IN for the exit callback of the egame SDK's exit check (see CheckTool).
 */
package cn.play.dserv;

public interface ExitCallBack {
	void exit();

	void cancel();
}
