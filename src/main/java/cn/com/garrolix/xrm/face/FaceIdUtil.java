/*
 * Copies the bundled face model asset into the app's external files directory under
 * model/faceidmodel.bin and returns its absolute path. The copy is skipped when the target already
 * has the expected byte length and a preference flag marks an earlier copy as finished. One public
 * overload does this synchronously; the other runs it on a jdeferred background task and hands the
 * path to the caller's DoneCallback. Copy errors are caught inside and turned into a null path, so
 * callers of either overload must handle null.
 */
package cn.com.garrolix.xrm.face;

import android.content.Context;
import android.content.res.AssetManager;

import cn.com.garrolix.xrm.util.PreferenceUtils;

import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class FaceIdUtil {

    public static final String TAG_FACE = "face";
    public static final String MODEL_PATH = "model";
    public static final String MODEL_NAME = "faceidmodel.bin";
    /**
     * Exact byte size a valid copy must have; a cached file of any other length is copied again.
     */
    public static final long FACEIDMODEL_LENGTH = 773577L;
    /**
     * Preference key set to true only after a copy loop runs to the end.
     */
    public static final String FINISHED_SET_MODEL = "FinishedSetModel";

    private static final Logger LOGGER = LoggerFactory.getLogger(FaceActivity.class);

    public static String  GetFaceIdModelPath(final Context context)
    {
        return GetFaceIdModelPath(context, context.getAssets(), MODEL_NAME, MODEL_PATH);
    }

    public static void GetFaceIdModelPath(final Context context, final DoneCallback<String> doneCallback)
    {
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                return GetFaceIdModelPath(context, context.getAssets(), MODEL_NAME, MODEL_PATH);
            }
        };
        // The fail branch only logs. Failures inside the copy are already caught and become a null
        // result, so they reach doneCallback as null rather than reaching this branch.
        new AndroidDeferredManager().when(callable).done(doneCallback).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable e) {
                LOGGER.error(TAG_FACE, e.getMessage());
            }
        });

    }


    private static String GetFaceIdModelPath(Context context, AssetManager assets, String modelName, String subDirName)
    {
        File modelPath = new File(context.getExternalFilesDir(null), subDirName);

        if(!modelPath.exists())
        {
            // If the directory cannot be created, the method returns null without attempting the
            // copy.
            if(!modelPath.mkdirs())
            {
                return null;
            }
        }

        File file = new File(modelPath, modelName);

        boolean finishedSetModel = PreferenceUtils.getBoolean(context, FINISHED_SET_MODEL, false);
        // All three checks must pass before the file is reused. Because the flag is never reset
        // here, the length check is what catches a truncated file; for example, a 500,000-byte
        // file is recopied even with the flag true.
        if(file.exists() && file.length() == FACEIDMODEL_LENGTH && finishedSetModel)
        {
            LOGGER.info(TAG_FACE, "facemodel exists :" + file.length());
            return file.getAbsolutePath();
        }

        InputStream in = null;
        FileOutputStream out = null;
        try
        {
            byte[] buffer = new byte[1024];
            int read;
            // Opening the output truncates any existing file, so a recopy always starts from zero
            // bytes. If the asset then fails to open, the empty file is removed in the catch
            // block.
            out = new FileOutputStream(file);
            in = assets.open(modelName);
            while((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }

            // Set only after every byte has been written. The streams are closed in the finally
            // block after this return value is computed.
            PreferenceUtils.setBoolean(context, FINISHED_SET_MODEL, true);

            return file.getAbsolutePath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LOGGER.error(TAG_FACE, "copy file error:" + e.getMessage());
            // drop the partially copied model
            if(file.exists())
            {
                // Removes the partial file so a later call does not find a wrong-length model.
                file.delete();
            }
        }
        finally
        {
            try
            {
                if(out != null)
                {
                    out.close();
                }

                if(in != null)
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Reached only when the copy threw an exception.
        return null;
    }




}
