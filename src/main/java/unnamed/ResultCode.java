/*
 * Small shared object whose behaviour is chosen by an int code given at construction, with preset
 * instances for codes 1 to 6. It implements several callback and sequence interfaces at once.
 * onAction does nothing, iterator returns the shared empty iterator, and accepts and contains
 * return false. create picks a model type by code, onInstallResult logs failed profile installs,
 * and toString prints "kotlin.Unit" for code 4.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Path;
import android.util.Log;

import java.util.Iterator;

public class ResultCode implements ResultListener, MenuCallback, ValueSequence {
    public static final ResultCode ONE = new ResultCode(1);
    public static final ResultCode THREE = new ResultCode(3);
    public static final ResultCode FIVE = new ResultCode(5);
    public static final ResultCode FOUR = new ResultCode(4);
    public static final ResultCode TWO = new ResultCode(2);
    public static final ResultCode SIX = new ResultCode(6);
    public static ResultCode instance;
    public final int code;


    public ResultCode(int code) {
        this.code = code;
    }

    public static Path makeLine(float startX, float startY, float endX, float endY) {
        final Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    private final void onDiagnostic(int code, Object data) {
    }

    @Override
    public void onAction(MenuModel menu, boolean performItem) {
    }

    /**
     * Code 13 yields a ConfiguredModel built with true, and every other code a PlainModel; the
     * class argument plays no part in the choice.
     */
    public ModelBase create(Class modelClass) {
        switch (this.code) {
            default:
                return new PlainModel();
            case 13:
                return new ConfiguredModel(true);
        }
    }

    public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        // A package that is not installed throws NameNotFoundException instead of returning null.
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    @Override
    public boolean accepts(MenuModel menu) {
        return false;
    }

    @Override
    public Iterator iterator() {
        return EmptyIterators.INSTANCE;
    }

    @Override
    public void onInstallResult(int code, Object data) {
        // Code 15 ignores install results, and every other code maps the result to its name for
        // logging.
        switch (this.code) {
            default:
                String resultName = "";
                // Result codes outside this table, such as 9, leave the name empty.
                switch (code) {
                    case 6:
                        resultName = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 5:
                        resultName = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 7:
                        resultName = "RESULT_IO_EXCEPTION";
                        break;
                    case 2:
                        resultName = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 10:
                        resultName = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 1:
                        resultName = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 3:
                        resultName = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        resultName = "RESULT_NOT_WRITABLE";
                        break;
                    case 8:
                        resultName = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 11:
                        resultName = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                }
                // Only results 6, 7 and 8 are logged, as errors, and for them data must be a
                // Throwable or the cast fails. Success and skip results produce no log.
                if (code == 6 || code == 7 || code == 8) {
                    Log.e("ProfileInstaller", resultName, (Throwable) data);
                }
                break;
            case 15:
                break;
        }

    }

    public boolean contains(CharSequence element) {
        return false;
    }

    @Override
    public String toString() {
        // Code 4 prints as "kotlin.Unit"; every other code uses the default Object form.
        switch (this.code) {
            default:
                return super.toString();
            case 4:
                return "kotlin.Unit";
        }
    }
}
