package com.zenriza.engine.action.ant;

import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileOperationsI {

	/**
	 * Static helpers only.
	 */
	private FileOperationsI() {
	}
	
	private final static Logger LOGGER = LogManager
			.getLogger(FileOperationsI.class);

	public static void copyOneFile(File in, File out, boolean overwriteLast)
			throws EngineExceptionI {
		try {
			// Without overwriteLast an existing target is left as is and nothing is copied.
			if (overwriteLast || !out.exists()) {

				try (	
						// On utilise les nio.channels pour la bufferisation native
						// de la méthode transferTo.
						FileInputStream fis = new FileInputStream(in);
						FileChannel inChannel = fis.getChannel();
						FileOutputStream fos = new FileOutputStream(out);
						FileChannel outChannel = fos.getChannel()) {
					long position = 0;
					while (position < inChannel.size()) {
						position += inChannel.transferTo(position, inChannel.size() - position, outChannel);
					}
				} catch (IOException | SecurityException ex) {
					throw new EngineExceptionI(ex);
				}
			}
		} catch (SecurityException se) {
			throw new EngineExceptionI(se);
		}
	}

	public static void recursiveDelete(File fFile) throws EngineExceptionI {
		// On vérifie s'il n'y a rien a supprimé dans le repertoire
		// Si c'est un fichier, on doit le supprimer
		// Si c'est un répertoire, on appelle la méthode delete
		File[] lstFiles = fFile.listFiles();
		// Children go first because a folder must be empty to be deleted. For a plain file
		// listFiles returns null and only the file itself is deleted.
		if (lstFiles != null && lstFiles.length != 0) {
			for (int i = 0; i < lstFiles.length; i++) {
				if (lstFiles[i].isDirectory()) {
					recursiveDelete(lstFiles[i]);
				} else {
					try {
						Files.delete(lstFiles[i].toPath());
					} catch (IOException e) {
						// I/O failures are only logged so the other entries are still tried. A
						// target left behind makes the following rename fail.
						LOGGER.warn("Error deleting file", e);
					} catch (Exception e) {
						throw new EngineExceptionI(e);
					}
				}
			}
		}

		// On supprime le répertoire lui même
		try {
			Files.delete(fFile.toPath());
		} catch (IOException e) {
			LOGGER.warn("Error deleting file", e);
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}

	public static void moveOneFile(File srcFile, File trgFile,
			boolean overwriteLast) throws EngineExceptionI {
		try {
			LOGGER.debug("Move One file FROM {} TO {}", srcFile.getPath(),
					trgFile.getPath());
			// File.renameTo may fail when the target exists, so it is deleted first, folders
			// included.
			if (overwriteLast && trgFile.exists()) {
				LOGGER.debug("Trying to delete file");
				recursiveDelete(trgFile);
			}
			boolean b = srcFile.renameTo(trgFile);
			if (!b) {
				throw new EngineExceptionI(Messages.getString("FileOperationsI.3")
						+ trgFile.getPath()
						+ Messages.getString("FileOperationsI.4"));
			}
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}

	public static void createFolder(String folderName) throws EngineExceptionI {
		try {
			File f = new File(folderName);
			// The mkdirs result is ignored, so an existing folder is not an error.
			f.mkdirs();
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}

	/**
	 * Returns the number of items moved or copied. A mode other than "copy" or "move" transfers
	 * nothing and returns 0.
	 */
	public static int moveOrCopyFiles(String sSrcFile, String sTrgDir,
			String sTrgFile, boolean autoCreateFolders, boolean overwriteLast,
			boolean recurseSubFolders, boolean performDeeperResearch,
			String mode) throws EngineExceptionI {

		boolean bSrcIsDir = false;
		boolean bSrcIsPattern = false;
		String sSrcFolder = "";
		String srcFilePattern = "";
		boolean bTrgIsDir = false;
		boolean bTrgIsPattern = false;
		String sTrgFolder = "";
		String trgFilePattern = "";
		File srcFile;
		File trgFile;

		LOGGER.debug("Creating src File");
		try {
			srcFile = new File(sSrcFile);
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}

		if (srcFile.isDirectory()) {
			// On est dans le cas ou on a un répertoire en source
			bSrcIsDir = true;
			sSrcFolder = srcFile.getPath();
		} else {
			// On est dans le cas d'un fichier
			sSrcFolder = srcFile.getAbsoluteFile().getParent();
			srcFilePattern = srcFile.getName();
			if (StringOperations.countMatchingGroup(srcFilePattern) > 0) {
				bSrcIsPattern = true;
			}
		}

		LOGGER.debug("Creating trg File");
		try {
			trgFile = new File(sTrgDir, sTrgFile);
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
		LOGGER.debug("TrgFile :{}", trgFile.getPath());

		// An empty target name means the target is a folder, and trgFile is then just sTrgDir.
		if (sTrgFile.isEmpty()) {
			bTrgIsDir = true;
			sTrgFolder = trgFile.getPath();
		} else {
			sTrgFolder = trgFile.getAbsoluteFile().getParent();
			trgFilePattern = trgFile.getName();
			if (StringOperations.countMatchingGroup(trgFilePattern) > 0) {
				bTrgIsPattern = true;
			}
		}

		LOGGER.debug("Files OK");
		LOGGER.debug("bSrcIsDir = {}", bSrcIsDir);
		LOGGER.debug("bSrcIsPattern = {}", bSrcIsPattern);
		LOGGER.debug("sSrcFolder = {}", sSrcFolder);
		LOGGER.debug("srcFilePattern {}", srcFilePattern);

		LOGGER.debug("bTrgIsDir = {}", bTrgIsDir);
		LOGGER.debug("bTrgIsPattern = {}", bTrgIsPattern);
		LOGGER.debug("sTrgFolder = {}", sTrgFolder);
		LOGGER.debug("trgFilePattern {}", trgFilePattern);
		// A folder source can only go to a folder target.
		if (bSrcIsDir && !bTrgIsDir) {
			throw new EngineExceptionI(Messages.getString("FileOperationsI.9"));
		}

		int nbCopyOrMove = 0;

		// A directory in copy mode or a source pattern lists the source folder and handles each
		// entry. Anything else, including a directory in move mode, is handled as one item.
		if ((bSrcIsDir && mode.equals("copy")) || bSrcIsPattern) {
			// Cas 1 : On a en source un répertoire en mode copie : on fait une
			// copie de tous les fichiers contenus dans le répertoire.
			// Ce retraitement est valable aussi si on a un masque en source
			// (copie ou déplacement des fichiers qui matchent)
			LOGGER.debug("Cas 1 : fichiers multiples en source");

			// On liste tous les fichiers à déplacer/copier
			File fSrcFolder;
			try {
				fSrcFolder = new File(sSrcFolder);
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}

			File[] lstSrcFiles = fSrcFolder.listFiles();
			if (lstSrcFiles != null && lstSrcFiles.length != 0) {
				for (int i = 0; i < lstSrcFiles.length; i++) {
					String trgFileName = "";
					// On filtre les fichiers si on a un masque en source

					boolean bPerformCurrent = false;

					boolean deepResearch = false;

					if (bSrcIsPattern == false) {
						bPerformCurrent = true;
						trgFileName = lstSrcFiles[i].getName();
					} else {
						// On teste si le fichier matche ou non par rapport à
						// notre pattern
						LOGGER.debug("Match ? {}", lstSrcFiles[i].getName());
						bPerformCurrent = StringOperations.matchPattern(
								StringOperations.replaceWildCharsWithGroups(srcFilePattern),
								lstSrcFiles[i].getName());

						// With deeper research, a subfolder that does not match the pattern is
						// still processed, so the pattern is searched again inside it.
						if (bPerformCurrent || (performDeeperResearch && lstSrcFiles[i].isDirectory())) {
							if (bPerformCurrent) {
								LOGGER.debug("Match !!! ");
							} else {
								if (performDeeperResearch) {
									LOGGER.debug("Deep Research !!! ");
									deepResearch = true;
									// Un sous-répertoire non matché est tout de même traité
									bPerformCurrent = true;
								}
							}
							if (bTrgIsDir) {
								trgFileName = lstSrcFiles[i].getName();
							} else if (deepResearch) {
								trgFileName = lstSrcFiles[i].getName();
							} else {
								if (bTrgIsPattern) {
									trgFileName = StringOperations.getMatchingTargetString(srcFilePattern,
											trgFilePattern, lstSrcFiles[i].getName());
									LOGGER.debug("Match Target = {}}", trgFileName);
									// An empty mapped name falls back to the source file's own
									// name.
									if (trgFileName.equals("")) {
										trgFileName = lstSrcFiles[i].getName();
									}
								} else {
									trgFileName = lstSrcFiles[i].getName();
								}
							}
						}
					}

					// On s'assure qu'on doit effectuer l'action sur le fichier
					// actuel
					if (bPerformCurrent) {
						// On verifie que l'on ne traite pas un répertoire.
						// Si c'est le cas, le comportement dépend du mode
						// Copie : on recopie le contenu du sous répertoire dans
						// le respertoire cible (désactivé si -r = false)
						// Mode Move : On déplace le répertoire lui-même
						// (désactivé si -r = false)
						if (lstSrcFiles[i].isDirectory() == false) {
							if (mode.equals("move")) {
								if (autoCreateFolders) {
									createFolder(sTrgFolder);
								}
								moveOneFile(lstSrcFiles[i], new File(sTrgFolder, trgFileName), overwriteLast);
								nbCopyOrMove += 1;
							} else if (mode.equals("copy")) {
								if (autoCreateFolders) {
									createFolder(sTrgFolder);
								}
								copyOneFile(lstSrcFiles[i], new File(sTrgFolder, trgFileName), overwriteLast);
								// Counted even when copyOneFile skipped an existing target.
								nbCopyOrMove += 1;
							}
						} else {
							if (recurseSubFolders) {
								if (mode.equals("move")) {
									// Le comportement peut varier si l'on a
									// DeeperSearch<-> ce qui est fait sur la
									// copie

									if (deepResearch) {
										// Recursion keeps the same source pattern inside the
										// subfolder and targets a subfolder of the same name, with
										// the target pattern as the file name.
										nbCopyOrMove += moveOrCopyFiles(
												new File(lstSrcFiles[i].getPath(), srcFilePattern).getPath(),
												new File(sTrgFolder, trgFileName).getPath(), trgFilePattern,
												autoCreateFolders, overwriteLast, recurseSubFolders,
												performDeeperResearch, mode);
									} else {
										// Without deeper research the whole directory is moved by
										// one rename and counts as one.
										moveOneFile(lstSrcFiles[i], new File(sTrgFolder, trgFileName),
												overwriteLast);
										nbCopyOrMove += 1;
									}
								} else if (mode.equals("copy")) {
									try {
										if (deepResearch) {
											nbCopyOrMove += moveOrCopyFiles(
													new File(lstSrcFiles[i].getPath(), srcFilePattern).getPath(),
													new File(sTrgFolder, trgFileName).getPath(), trgFilePattern,
													autoCreateFolders, overwriteLast, recurseSubFolders,
													performDeeperResearch, mode);
										} else {
											// An empty target name makes the recursive call treat
											// the target as a folder, so the subfolder's content
											// is copied under the same name.
											nbCopyOrMove += moveOrCopyFiles(lstSrcFiles[i].getPath(),
													new File(sTrgFolder, trgFileName).getPath(), "",
													autoCreateFolders, overwriteLast, recurseSubFolders,
													performDeeperResearch, mode);
										}
									} catch (Exception e) {
										throw new EngineExceptionI(e);
									}
								}
							}
						}
					}
				}
			}
			LOGGER.debug("nbCopyOrMove : {}", nbCopyOrMove);
		} else {
			// Cas 2 : On a en source un fichier unique (ou un répertoire
			// en mode move)
			LOGGER.debug("Cas 2 : fichier unique en source");

			// On ne doit surtout pas avoir de pattern en target
			if (bTrgIsPattern) {
				// A single source cannot be spread over a target pattern.
				throw new EngineExceptionI(Messages.getString("FileOperationsI.12"));
			}
			// Dans le cas ou tous les tests précédent sont OK, on voit si
			// on doit créer l'arborescence en cible
			if (autoCreateFolders) {
				createFolder(sTrgFolder);
			}

			if (mode.equals("move")) {
				if (bTrgIsDir) {
					// Here srcFilePattern holds the source file name, so the file keeps its name
					// inside the target folder.
					moveOneFile(srcFile, new File(trgFile, srcFilePattern), overwriteLast);
				} else {
					moveOneFile(srcFile, trgFile, overwriteLast);
				}
				nbCopyOrMove += 1;
			} else if (mode.equals("copy")) {
				if (bTrgIsDir) {
					copyOneFile(srcFile, new File(trgFile, srcFilePattern), overwriteLast);
				} else {
					copyOneFile(srcFile, trgFile, overwriteLast);
				}

				nbCopyOrMove += 1;
			}
		}
		// On retourne le nombre de fichiers copiés ou déplacés
		return nbCopyOrMove;
	}

}
