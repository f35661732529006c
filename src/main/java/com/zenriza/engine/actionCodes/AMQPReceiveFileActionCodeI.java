/*
 * Receive variant that writes each message to a file instead of handling it as a message. It
 * replaces the receiver with an AMQPFileReceiver, sets that receiver's directory and file mask in
 * prepare, and adds the running file size and file count to the statistics.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.amqp.AMQPFileReceiver;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;

public class AMQPReceiveFileActionCodeI extends AMQPReceiveMessageActionCodeI {

	public AMQPReceiveFileActionCodeI() {
		this.needToBeBinded = false;
	}
	
	
	@Override
	protected  void initReceiver() {
		// The casts to AMQPFileReceiver in prepare and fireStatistic depend on this override.
		jfs =new AMQPFileReceiver();
	}
	
	public void prepare(ResultSet rSet) throws EngineExceptionI {
		super.prepare(rSet);
		String outFileMask = null;
		outFileMask = getLocalStringBindedParameter(rSet, "OUT_FILE_PATTERN", null);
		// For example, session id "S1" gives the mask "S1-[AMQP_MESSAGE_NUMBER].data".
		if(outFileMask==null)
			outFileMask= getActionContext().getSessionId() +"-[AMQP_MESSAGE_NUMBER].data"; //default is to use session id.
		
		String outFileDir = getLocalStringBindedParameter(rSet, "OUT_FILE_DIR", null);
		// Without OUT_FILE_DIR, the mask must be an absolute path: "/data/in/x.data" splits into
		// the directory "/data/in" and the mask "x.data". A relative mask, such as the
		// session-based default, fails with ERROR_007.
		if(outFileDir==null) {
			File file = new File(outFileMask);
			if(!file.isAbsolute()) throw new  EngineExceptionI(Messages.getString("AMQP.ERROR_007"));
			((AMQPFileReceiver)jfs).setReceiveDirectory( file.getParent());
			((AMQPFileReceiver)jfs).setFileMask( file.getName());
		}
		else {
			((AMQPFileReceiver)jfs).setFileMask( outFileMask );
			((AMQPFileReceiver)jfs).setReceiveDirectory( outFileDir);
		}
	}

	
	/**
	 * The size accumulates across calls, and OUT_NB_FILES is published as messageCount + 1.
	 */
	long totalFileSize=0;
	@Override
	protected void fireStatistic(int messageCount) {
		super.fireStatistic(messageCount);
		totalFileSize+=((AMQPFileReceiver)jfs).getFileSize();
		publishVariable("OUT_FILE_SIZE",totalFileSize);
		publishVariable("OUT_NB_FILES",messageCount+1);
	}
	boolean askToClose = false;
	@Override
	public void stopAction(Thread th) {
		// The action is not stopped through super.stopAction. It sets the stopping flag and
		// interrupts the given thread, if one is passed.
		this.setStoppingAction(true);
		if (th!=null)
			th.interrupt();
		if (!askToClose){
			askToClose=true;
		}
	}
}
