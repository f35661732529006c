package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.amqp.AMQPFileSender;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.concurrent.TimeoutException;

/**
 * Action d'envoi d'un certain nombre de fichier ou d'un seul fichier dans le cas d'un envoi fichier par fichier (non géré pour éviter les effets de bords)
 *
 */
public class AMQPSendFileActionCodeI extends AMQPSendMessageActionCodeI {

	private Boolean deleteSendFiles;
	private String doneDir;
	PostSentOperation postSentOperation;

	enum PostSentOperation {
		keep, copy, move, delete
	};

	boolean fileMode;

	@Override
	protected void initSender(ResultSet rSet) throws EngineExceptionI {
		jfs = new AMQPFileSender();
		String inFileMask = getLocalStringBindedParameter(rSet, "IN_FILE_MASK");
		String inFileDir = getLocalStringBindedParameter(rSet, "IN_FILE_DIR", null);
		if (inFileDir == null) { // le mask se suffit à lui même
			File file = new File(inFileMask);
			if (file.isAbsolute()) {
				((AMQPFileSender) jfs).setSendDirectory(file.getParent());
				((AMQPFileSender) jfs).setFileMask(file.getName());
			} else {
				throw new EngineExceptionI(Messages.getString("AMQP.ERROR_009"));
			}
		} else {
			// la mask et le nom de fichier sont capable par eux même de lister les fichiers

			((AMQPFileSender) jfs).setFileMask(inFileMask);
			((AMQPFileSender) jfs).setSendDirectory(inFileDir);
		}

		doneDir = getLocalStringBindedParameter(rSet, "AMQP_SENT_FILES_DIR", null);

		// check du comportement de fin de fichiers
		postSentOperation = PostSentOperation.valueOf(getLocalStringBindedParameter(//
				rSet,//
				"AMQP_SENT_FILES_BEHAVIOUR", //
				doneDir != null ? "move" : "keep")// move par défaut si un répertoire est fourni, keep sinon
		);
		deleteSendFiles = postSentOperation == PostSentOperation.delete;
		// copy and move need a target directory.
		if ((postSentOperation == PostSentOperation.move || postSentOperation == PostSentOperation.copy) && doneDir == null) {
			throw new EngineExceptionI(Messages.getString("AMQP.ERROR_010"));
		}
	}


	@Override
	protected void send() throws IOException, InterruptedException, TimeoutException {
		((AMQPFileSender) jfs).send(amqpConnection);
		// Files are copied, moved or deleted only after the send has been committed.
		commit();
		// post send
		if (postSentOperation == PostSentOperation.delete) {
			if (deleteSendFiles) {
				((AMQPFileSender) jfs).deleteSendFiles();
			}
		} else if (postSentOperation == PostSentOperation.copy) {
			((AMQPFileSender) jfs).copySentFiles(doneDir, false);
		} else if (postSentOperation == PostSentOperation.move) {
			((AMQPFileSender) jfs).copySentFiles(doneDir, true);
		}

	}

}
