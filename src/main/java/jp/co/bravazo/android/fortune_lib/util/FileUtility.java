/*
 * Static file helpers built on Context storage, java.io and MediaScannerConnection. debugDataCopy
 * walks the app's data directory through getApplicationRootPath, getFileList and searchFile. It
 * copies each file with fileCopy into a timestamped folder under the public Downloads directory,
 * then passes the copies to the media scanner for indexing. stringToFile, scanFile and fileSave
 * are separate entry points. IOExceptions are caught and printed as stack traces rather than
 * thrown, so callers see failure only through the boolean results of existLocalFile and fileSave.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtility {

	// ログ用TAG
	private static final String TAG = FileUtility.class.getSimpleName();

	// インスタンス化させないのでprivate
	private FileUtility() {

	}

	/**
	 * ローカルにファイルが存在するか確認
	 * @param context ローカルストレージにアクセスするためのContext
	 * @param filePath ファイル名
	 * @return ローカルストレージにfileが存在するならtrueを返す
	 */
	public static boolean existLocalFile(Context context, String filePath) {

		// Starts true, so only a FileNotFoundException from openFileInput turns it false; an
		// IOException from close still counts as present. openFileInput resolves the name inside
		// the app's private files directory.
		boolean result = true;
		try {
			context.openFileInput(filePath).close();
		} catch (FileNotFoundException e) {
		    result = false;
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * デバッグ用。
	 * アプリ内部ストレージのデータを外部ストレージにコピーする。
	 * @param context
	 */
	public static void debugDataCopy(Context context) {

		final String logTag = TAG.concat("#debugDataCopy");

		Log.d(logTag, "start");

		File outputDir;

		// 出力先ディレクトリを作成。
		File extDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Log.d(logTag, "DIRECTORY_DOWNLOADS = " + extDir.getPath());

		StringBuilder sbPath = new StringBuilder();
		// A timestamp down to the millisecond gives each run its own folder, named in the form
		// package_yyyyMMddHHmmss_SSS.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss_SSS");

		// パッケージ名を取得
		String appPackageName = context.getPackageName();

		// /Download/MY_DEBUG_DATA/パッケージ名_年月日時分秒ミリ秒 の
		// ディレクトリを作成
		sbPath.append(extDir.getAbsolutePath()).append("/MY_DEBUG_DATA/")
				.append(appPackageName).append("_")
				.append(sdf.format(System.currentTimeMillis()));

		outputDir = new File(sbPath.toString());
		if (!outputDir.exists()) {
			// mkdir creates only the last level, so it fails quietly if MY_DEBUG_DATA does not
			// exist yet. In that case the mkdirs call for each file's parent creates the whole
			// chain.
			outputDir.mkdir();
		}

		Log.d(logTag, "outputDir = " + outputDir.getPath());

		List<File> list = FileUtility.getFileList(FileUtility.getApplicationRootPath(context));

		// ファイルパスの変換
		int size = list.size();
		String[] paths = new String[size];
		for (int i = 0; i < size; i++) {

			File inputFile = list.get(i);
			// Appends the input's full absolute path to outputDir, so the source tree is mirrored:
			// /data/data/pkg/files/a.txt lands at outputDir/data/data/pkg/files/a.txt.
			File outputFile = new File(outputDir + "/" + list.get(i).toString());

			File parentDirectory = outputFile.getParentFile();
			// まだフォルダが作成されてなければフォルダの作成
			if (parentDirectory.exists() || parentDirectory.mkdirs()) {
				FileUtility.fileCopy(inputFile, outputFile);
				paths[i] = outputFile.toString();
			}

		}

		// MediaScanlerで読み込み
		MediaScannerConnection.scanFile(context, paths, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {

						// Runs once per scanned path. Output goes through DebugLogger, so it is
						// silent while that switch is off.
						final String methodTag = TAG
								.concat("#onScanCompleted");

						DebugLogger.i(methodTag,
                                "path = ", path);
						DebugLogger.i(methodTag,
                                "uri = ", uri);
					}
				});

		Log.d(logTag, "end");
	}

	/**
	 * ファイルがあるルートパスを取得
	 * @param context
	 * @return
	 */
	private static File getApplicationRootPath(Context context) {

		File file = context.getFilesDir();
		// The parent of getFilesDir is the app's data root, so folders beside files, such as
		// databases and shared_prefs, are also collected.
		file = file.getParentFile();

		return file;
	}

	private static List<File> getFileList(File dir) {

		List<File> list = new ArrayList<>();

		// A null or non-directory argument yields null rather than an empty list.
		if (dir == null || !dir.isDirectory()) {

			list = null;

		} else {
			searchFile(dir.listFiles(), list);
		}

		return list;
	}

	private static void searchFile(File[] files, List<File> list) {
		// Recurses depth-first and collects only non-directory entries, so empty directories add
		// nothing.
		for (File file : files) {
			if (file.isDirectory()) {
				searchFile(file.listFiles(), list);
			} else {
				list.add(file);
			}
		}
	}

	private static boolean fileCopy(File inputFile, File outputFile) {

		boolean result = false;
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;

		final String logTag = TAG.concat("#fileCopy");
		DebugLogger.i(logTag, "inputFile = ", inputFile);
		DebugLogger.i(logTag, "outputFile = ", outputFile);

		try {
			fileInputStream = new FileInputStream(inputFile);
			inputChannel = fileInputStream.getChannel();

			fileOutputStream = new FileOutputStream(outputFile);
			outputChannel = fileOutputStream.getChannel();

			// transferTo is called once, starting at offset 0, for the input's full size. result
			// becomes true only when opening both streams and this call complete without an
			// IOException.
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
			result = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
            try {
                // Each channel is closed in its own try, so a failure closing the input still lets
                // the output be closed.
                if( inputChannel != null ) {
                    inputChannel.close();
                }
            } catch ( IOException e) {
                e.printStackTrace();
            }
            try {
                if( outputChannel != null ) {
                    outputChannel.close();
                }
            } catch ( IOException e) {
                e.printStackTrace();
            }
		}

		return result;
	}

	/**
	 * 文字列をファイルに書き込む。
	 * @param context MediaScannerに渡すContext
	 * @param data 書き込む文字列データ
	 * @param dir 出力先ディレクトリ
	 * @param fileName 出力するファイル名
	 * @param isAppend 追記する場合はtrue
	 */
	public static void stringToFile(Context context, final String data, String dir, String fileName, boolean isAppend) {

		final String logTag = TAG.concat("#stringToFile");

		Log.d(logTag, "start stringToFile");
		Log.i(logTag, "dir = " + dir);
		Log.i(logTag, "fileName = " + fileName);

		// ファイルを作成
		File f = new File( dir.concat(File.separator).concat( fileName));

		// ディレクトリが存在しない場合は作成
		if( !f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}

		// ファイルに文字列を出力
		FileWriter fw;
		try {
			// ファイルが存在しない場合は作成
			if( !f.exists()) {
				f.createNewFile();
			}

			// isAppend true adds data at the end of the file, and false replaces its content. The
			// inner finally closes the writer even when write throws, and the scan request is made
			// only after a successful write and close.
			fw = new FileWriter( f, isAppend);
			try {
				fw.write(data);
			} finally {
				fw.close();
			}

			// MediaScanlerで読み込み
			String[] paths = { f.toString() };
			MediaScannerConnection.scanFile(context, paths, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {

							Log.d(logTag, "start onScanCompleted");
							Log.i(logTag, "path = " + path);
							Log.i(logTag, "uri = " + uri);
							Log.d(logTag, "end onScanCompleted");
						}
					});
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d(logTag, "end stringToFile");
	}

	/**
	 * Converts each File to its path string and sends them all to the media scanner in one
	 * request. The callback only logs each path and its content Uri.
	 */
	public static void scanFile(Context context, File ... files ) {

		final String logTag = TAG.concat("#scanFile");

		Log.d(logTag, "start scanFile");

		try {

			// MediaScanlerで読み込み
			String[] paths = new String[ files.length ];
			for( int i=0; i<paths.length; i++ ) {
				paths[i] = files[i].toString();
			}

			MediaScannerConnection.scanFile(context, paths, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {

							Log.d(logTag, "start onScanCompleted");
							Log.i(logTag, "path = " + path);
							Log.i(logTag, "uri = " + uri);
							Log.d(logTag, "end onScanCompleted");
						}
					});

		} catch( Exception e ) {
			e.printStackTrace();
		}

		Log.d(logTag, "end scanFile");
	}

	/**
	 * Overwrites f with data and returns true only when createNewFile, write and close succeed. A
	 * file with no parent, such as a bare name, skips directory creation.
	 */
	public static boolean fileSave( File f, String data, String encoding ) {

		boolean result = false;

		// ディレクトリが存在しない場合は作成
		if( f.getParentFile() != null && (!f.getParentFile().exists()) ) {
			f.getParentFile().mkdirs();
		}

		// ファイルに文字列を出力
		FileWriter fw = null;
		try {
			// ファイルが存在しない場合は作成
			if( !f.exists()) {
				f.createNewFile();
			}

			fw = new FileWriter( f, false);
			fw.write(data);
			fw.close();

			result = true;

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if( fw != null ) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}
}
