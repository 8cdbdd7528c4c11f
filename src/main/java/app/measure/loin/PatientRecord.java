package app.measure.loin;

import java.io.Serializable;

/**
 * Plain serializable holder. Changing or removing fields can stop earlier serialized copies from
 * reading back.
 */
public class PatientRecord implements Serializable {

    public String mPatientId = "";       // 患者ID
    public String mBreed = "";           // 品种
    public int mPregnancy = 0;         // 是否妊娠
    /**
     * Starts at 3 unless the caller sets another value.
     */
    public int mBgResource = 3;
    public String mRemark = "";          // 备注

    @Override
    public String toString() {
        return "PatientSerializable{" +
                "mPatientId='" + mPatientId + '\'' +
                ", mBreed='" + mBreed + '\'' +
                ", mPregnancy=" + mPregnancy +
                ", mBgResource=" + mBgResource +
                ", mRemark='" + mRemark + '\'' +
                '}';
    }

}
