/*
 * Remote compute task that runs MedicineService.diagImgFromRHash(false) on a fresh service
 * instance.
 */
package ai.bizs.medicine;

import ai.distribute.RemoteCompute;
import ai.service.MedicineService;

public class ImageCompute implements RemoteCompute {
    @Override
    public void compute() {
        MedicineService msc = new MedicineService();
        msc.diagImgFromRHash(false);
    }
}
