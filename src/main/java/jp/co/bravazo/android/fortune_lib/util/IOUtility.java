/*
 * Reads streams into strings or byte arrays and copies them to files, reading in fixed-size chunks
 * until read returns -1. openAssetFile opens an asset and reads it through
 * convertInputStreamToString. convertInputStreamToString leaves closing the stream to the caller
 * and throws IOException. convertInputStreamToByte and convertInputStreamToFile close the stream
 * they are given, through their buffered wrappers, and report failure by returning null.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 入出力処理のユーティリティクラス
 */
public class IOUtility {
	private static final String TAG = IOUtility.class.getSimpleName();

	private IOUtility() {}

    /**
     * 1.アセットフォルダからファイルを開く
     * 2.String型(JSON)を返す
     */
    public static String openAssetFile(Context context, String fileName) {
    	// Stays null if the asset cannot be opened or read, so callers must check for null.
    	String readJson = null;
    	InputStream in = null;

        try {
			AssetManager manager = context.getResources().getAssets();
			in = manager.open(fileName);
			readJson = convertInputStreamToString(in);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

        return readJson;
    }

	/**
	 * InputStreamから文字列を作成する
	 * @param is	InputStream
	 * @return String
	 * @throws IOException
	 */
    public static String convertInputStreamToString(InputStream is) throws IOException {
		// No charset is given, so the platform default charset decodes the bytes.
		BufferedReader reader =
		        new BufferedReader(new InputStreamReader(is));

		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];

		while (true) {
			// Reads up to 1024 chars per pass; -1 marks end of stream.
			int numRead = reader.read(buf);
			if (numRead < 0) {
				break;
			}
			sb.append(buf, 0, numRead);
		}
		return sb.toString();
	}

	/**
	 * Reads the whole stream into memory and returns null on a read error. Closing bis also closes
	 * the given stream.
	 */
	public static byte[] convertInputStreamToByte(final InputStream inputStream) throws IOException {
		BufferedInputStream bis = null;
		byte[] result =  null;
		try {
			bis = new BufferedInputStream(inputStream);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final byte[] readbytes = new byte[1024];
			int len;
			while (true) {
				len = bis.read(readbytes);
				if (len == -1) {
					break;
				}
				baos.write(readbytes, 0, len);
			}
			result = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * InputStreamの内容をファイルへコピーする
	 *
	 * @param in	InputStream
	 * @param outPutFile	File
	 * @return 出力先のファイル。読み書きに失敗した場合はnull
	 */
	public static File convertInputStreamToFile(final InputStream in, final File outPutFile) {
		final String TAG_CONVERT = TAG.concat("#convertInputStreamToFile");
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		//親ディレクトリが無ければ、親ディレクトリを作成
		if (!outPutFile.getParentFile().exists()) {
			outPutFile.getParentFile().mkdirs();
		}

			try {
				bis = new BufferedInputStream(in);
				// FileOutputStream truncates an existing file before the copy starts.
				bos = new BufferedOutputStream(new FileOutputStream(outPutFile));

				final byte[] bytes = new byte[8192];
				int readed = 0;
				long writed = 0L;

				while (true) {
					readed = bis.read(bytes);
					if (readed == -1) break;

					bos.write(bytes, 0, readed);

					writed += readed;
					// Two log lines are written for every chunk of up to 8192 bytes.
					Log.i(TAG_CONVERT, "available = " + bis.available());
					Log.i(TAG_CONVERT, "writed byte = " + writed);
				}

			} catch (IOException e) {
				// The partly written file is left on disk; only the return value signals the
				// failure.
				e.printStackTrace();
				// 途中までしか書かれていないファイルは返さない
				return null;
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		// Reached only after both streams have been closed in the finally block.
		return outPutFile;
	}
}
