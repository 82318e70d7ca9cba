/*
 * Keeps a registry, keyed by image file name, of the ImageArrayUtils and ImageRecognizer belonging
 * to each image. Both maps are static, so every instance shares one registry. The private getters
 * create the maps lazily, so add, get and remove still work before init or after clear.
 */
package ai.service.imp;

import ai.grid.image.ImageRecognizer;
import ai.sniffer.IMonitor;
import ai.utils.image.ImageArrayUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageMonitor implements IMonitor {
  private static boolean _DEBUG_1 = false;
  private static boolean _DEBUG_2 = false;
  private static boolean _DEBUG_3 = false;
  private static boolean _DEBUG_4 = false;
  private static boolean _DEBUG_5 = false;

  static{
    _DEBUG_1 = true;
  }
  
  public static final int IMAGE_ARRAY_UTIL = 0;
  public static final int IMAGE_RECOGNIZER = 1;
  
  /**
   * Both maps use the same keys; add and remove always update the pair together.
   */
  private static Map<String, ImageRecognizer> _rcgMap = null; // thread Safe
  private static Map<String, ImageArrayUtils> _iauMap = null;

  @Override
  public ImageMonitor init() {
    if (_rcgMap == null) {
      _rcgMap = new ConcurrentHashMap<String, ImageRecognizer>();
    }
    if (_iauMap == null) {
      _iauMap = new ConcurrentHashMap<String, ImageArrayUtils>();
    }
    return this;
  }
  
  private Map<String, ImageRecognizer> getRcgMap() {
    if (_rcgMap == null) {
      _rcgMap = new ConcurrentHashMap<String, ImageRecognizer>();
    }
    return _rcgMap;
  }
  
  private Map<String, ImageArrayUtils> getIauMap() {
    if (_iauMap == null) {
      _iauMap = new ConcurrentHashMap<String, ImageArrayUtils>();
    }
    return _iauMap;
  }

  /**
   * objs must hold an ImageArrayUtils at IMAGE_ARRAY_UTIL and an ImageRecognizer at
   * IMAGE_RECOGNIZER, or the casts throw ClassCastException; adding an existing name replaces both
   * stored objects.
   */
  @Override
  public void add(String imgFile, Object[] objs) {
    if (imgFile != null && objs != null) {
      
      ImageArrayUtils itau = (ImageArrayUtils) objs[IMAGE_ARRAY_UTIL];
      ImageRecognizer imgR = (ImageRecognizer) objs[IMAGE_RECOGNIZER];
      
      getRcgMap().put(imgFile, imgR);
      getIauMap().put(imgFile, itau);
    }
  }

  @Override
  public void remove(String imgFile) {
    ImageRecognizer imgR = getRcgMap().remove(imgFile);
    ImageArrayUtils itau = getIauMap().remove(imgFile);
    if (imgR != null) {
      imgR = null;
    }
    if (itau != null) {
      itau = null;
    }
  }

  @Override
  public Object[] get(String imgFile) {
    ImageRecognizer imgR = getRcgMap().get(imgFile);
    ImageArrayUtils itau = getIauMap().get(imgFile);
    return new Object[] {itau,imgR};
  }

  @Override
  public IMonitor clear() {
    if (_rcgMap != null)
      _rcgMap.clear();

    if (_iauMap != null)
      _iauMap.clear();

    // Dropping the maps after emptying them lets the lazy getters rebuild fresh ones on next use.
    _rcgMap = null;
    _iauMap = null;

    return this;
  }

}
