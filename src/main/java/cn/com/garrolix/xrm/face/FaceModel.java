/*
 * Holds the last verify outcome process-wide: getInstance lazily creates one shared instance under
 * the class lock, and FaceManager.verify sets its flag.
 */
package cn.com.garrolix.xrm.face;

/**
 * 人脸数据结构体
 */
public class FaceModel {

    private static FaceModel mInstance;
    private boolean isSucess;

    public synchronized static FaceModel getInstance() {
        if (mInstance == null) {
            mInstance = new FaceModel();
        }
        return mInstance;
    }

    public boolean isSucess() {
        return isSucess;
    }

    public void setSucess(boolean sucess) {
        isSucess = sucess;
    }
}
