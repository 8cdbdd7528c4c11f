/*
 * Serializable holder for one patient's ID, breed, pregnancy code, background resource number and
 * remark, with non-null defaults; toString prints them under the label PatientSerializable.
 */
package app.measure.loin;

import java.io.Serializable;

public class PatientRecord implements Serializable {

    public String patientId = "";       // 患者ID
    public String breed = "";           // 品种
    public int pregnancy = 0;         // 是否妊娠
    public int bgResource = 3;
    public String remark = "";          // 备注

    @Override
    public String toString() {
        return "PatientSerializable{" +
                "mPatientId='" + patientId + '\'' +
                ", mBreed='" + breed + '\'' +
                ", mPregnancy=" + pregnancy +
                ", mBgResource=" + bgResource +
                ", mRemark='" + remark + '\'' +
                '}';
    }

}
