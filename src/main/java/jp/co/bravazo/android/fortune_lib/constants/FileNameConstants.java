/*
 * Holds the file names under which the app saves and loads its local JSON data: menus, user
 * profile, book and history. The private constructor keeps the holder from being instantiated.
 */
package jp.co.bravazo.android.fortune_lib.constants;

/**
 * アプリ内で利用する保存ファイル名の定数を定義する
 */
public class FileNameConstants {
    @SuppressWarnings("unused")
    private static final String TAG = FileNameConstants.class.getSimpleName();

    private FileNameConstants() {
    }

    public static final String FILE_NAME_MENUS_JSON = "menus.json";
    public static final String PROFILE_SAVED_FILE_NAME = "user.json";
    public static final String BOOK_SAVED_FILE_NAME = "book.json";
    public static final String HISTORY_SAVED_FILE_NAME = "history.json";
}
