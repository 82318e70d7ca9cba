/*
 * Holds the application's global constants and static settings, and inherits further constants
 * from AiGlobalGrid and the interfaces it implements. Several paths and thread counts are computed
 * once, when the class loads, from arrays defined in a supertype (AI_DIRS, _TRIGGER_LEVELS,
 * _RESOURCE_LEVELS) and from values read through ServiceInfoConfig. The static methods either
 * return fields held in AiGlobalDB or write namespace and map names into the shared arrays of
 * AiGlobalDist. Because the derived fields are plain static initializers, they run in the order
 * they are written, and each is computed from the values present at that moment.
 */
package ai.utils;

import ai.core.AiGlobalCore;
import ai.core.AiGlobalDB;
import ai.dao.DBInfo;
import ai.distribute.AiGlobalDist;
import ai.filter.AiGlobalFilter;
import ai.grid.AiGlobalGrid;
import ai.index.AiGlobalIndex;
import ai.mr.AiGlobalMR;
import ai.qa.AiGlobalQA;
import ai.seq.AiGlobalSeq;
import ai.simulate.AiGlobalSim;

import java.util.HashMap;

public class AiGlobal extends AiGlobalGrid implements
		AiGlobalMR, AiGlobalCore, AiGlobalFilter,
		AiGlobalSeq, AiGlobalIndex, AiGlobalSim, AiGlobalQA {
	
	public static final int AI_GRANULARITY_INIT = 3; //初始构造的最小粒度
	
	public static final int AI_SERVICE_BY_API = 1;
	public static final int AI_SERVICE_BY_MSG = 2;
	public static final int AI_SERVICE_BY_LOCAL = 3;
	
	/**
	 * The service mode is fixed at compile time to the API value 1. The message mode (2) and local
	 * mode (3) are declared but not selected here.
	 */
	public static final int AI_SERVICE_TYPE = AI_SERVICE_BY_API;
	
	public static final String CLASSIFIER_GOOD = "GOOD";
	public static final String CLASSIFIER_BAD = "BAD";
	public static final String CLASSIFIER_UNKNOWN = "UNKNOWN";
	
	public static final String FINAL_BACKG = "BACKGROUND_AREAS"; //背景数据
	public static final String FINAL_AREAS = "AREAS";
	public static final String INTEREST_AREAS = "INTEREST_AREAS";
	public static final String SHIFT_X = "X";
	public static final String SHIFT_Y = "Y";
	public static final String WIDTH_X = "W";
	public static final String HEIGHT_Y = "H";
	public static final String DIGNOSE_STR = "DIAGNOSE"; //诊断字段
	public static final String AREA_TUPLES = "TUPLES";
	public static final String INTEREST_TUPLES = "INTEREST_TUPLES";
	public static final String INTERIM_TUPLES = "INTERIM_TUPLES";
	public static final int THYROID_WEIGHT = 1; //背景的权重1
	public static final boolean BACKGROUND_IS_NEW = false;
	public final static String RJH_AGENT_NAMESPACE = "medicine";
	public final static String RJH_SHAPE_COUNT_MAP = "shapeCount";
	public final static String RJH_AREA_EIGEN_MAP = "areaEigen";
	public final static String RJH_STRIP_EIGEN_MAP = "stripEigen";
	public final static String RJH_STRUCTURE_MAP = "structure";
	public final static String RJH_TRAINING_MAP = "RJH_TRAINING_MAP";
	/********股票项目**********/
	public final static String STOCK_AGENT_NAMESPACE = "stock";
	public final static String STOCK_COUNT_MAP = "stockCount";
	public final static String STOCK_ID_MAP = "stockId";
	public final static String STOCK_LIST = "stock_list";
	/********结束**********/
	/********bp**********/
	public final static String BP_AGENT_NAMESPACE = "bp";
	public final static String BP_SHAPE_COUNT_MAP = "bpCount";
	public final static String BP_PARAMETERS = "bpPara";
	/********结束**********/
    // 图片识别  出店经营
	public static final String EXIT_SHOP_MANAGEMENT = "出店经营";
	// 图片识别  非法户外小广告
	public static final String ILLEGAL_OUTDOOR_ADVERTISEMENTS = "非法户外小广告";
	// 图片识别  非机动车乱停放
	public static final String NON_MOTORIZED_VEHICLE_PARKING_DISORDER = "非机动车乱停放";
	// 图片识别  机动车违停
	public static final String MOTOR_VEHICLE_ILLEGAL_PARKING = "机动车违停";
	// 图片识别  井盖完整
	public static final String WELL_COVER_INTEGRITY = "井盖完整";
	// 图片识别  垃圾箱未满
	public static final String TRASH_BIN_NOT_FULL = "垃圾箱未满";
	// 图片识别  垃圾箱溢满
	public static final String TRASH_BIN_OVERFLOWING = "垃圾箱溢满";
	// 图片识别  乱堆物料
	public static final String DISORDERLY_STACKING_MATERIALS = "乱堆物料";
	// 图片识别  无证经营游商
	public static final String UNLICENSED_BUSINESS_PEDDLERS = "无证经营游商";
	// 图片识别  沿街晾晒
	public static final String STREET_SIDE_AIRING = "沿街晾晒";
	// 图片识别  暴露垃圾
	public static final String EXPOSED_TRASH = "暴露垃圾";
	// 图片识别  其它
	public static final String OTHER_CONDITION = "其它";
	
	/**
	 * Read from ServiceInfoConfig once, when the class loads. TRUTH_PATH below is built from this
	 * value, so changing this field later does not change TRUTH_PATH.
	 */
	public static String DIAGNOSE_TRUTH_FILE = ServiceInfoConfig.getDiagnoseTruthFile();
	
	public static String HADOOP_HONE_KEY = "hadoop.home.dir";
	public static String FileUrl = "/pic/";
	public static String KGRAPH_HADOOP_DIR = "/kgraph/";
	/**
	 * AI_DIRS is not declared in this class, so it comes from a supertype. Index 2 gives the
	 * Hadoop home, and index 3 gives the base directory that every path below is built on.
	 */
	public static String HADOOP_HONE_VALUE = AiGlobal.AI_DIRS[2];
	public static String EXG_DIR_BASE = AiGlobal.AI_DIRS[3];
	public static String IMG_DIR_PATH = "/data/Img2Save";
	public static String MODEL_DIR_PATH = "/model";
	public static String MODEL_HIS_PATH = MODEL_DIR_PATH + "/history/";
	/**
	 * These paths are joined once from EXG_DIR_BASE and the relative parts declared above them.
	 * For example, MODEL_DIR is EXG_DIR_BASE followed by "/model/history/". Assigning a new value
	 * to EXG_DIR_BASE afterwards does not update any of them.
	 */
	public static String PREDICT_LOG_DIR = EXG_DIR_BASE + MODEL_DIR_PATH + "/log/";
	public static String MODEL_DIR = EXG_DIR_BASE + MODEL_HIS_PATH;
	public static String CANDIATE_MODEL = EXG_DIR_BASE + MODEL_DIR_PATH + "/next_param.txt";
	public static String TRUTH_PATH = EXG_DIR_BASE + MODEL_DIR_PATH + "/" + DIAGNOSE_TRUTH_FILE;
	/*图片存储路径*/
	public static String TEMP_DIR_IMAGE = EXG_DIR_BASE+IMG_DIR_PATH;
	
	/*录音存储路径*/
	public static String AUDIO_DIR_PATH="/data/audio";
	
	/*图片存储路径*/
	public static String IMAGE_DIR_PATH="/data/image";
	
	/*视频存储路径*/
	public static String VIDEO_DIR_PATH="/data/video";
	
	
	
	/**
	 * These three paths are built from the relative directory fields just above them. Those fields
	 * must stay declared before this point, because static initializers run in the order they are
	 * written.
	 */
	public static String TEMP_DIR_AUDIO = EXG_DIR_BASE+AUDIO_DIR_PATH;
	public static String TEMP_DIR_PICTURE = EXG_DIR_BASE+IMAGE_DIR_PATH;
	public static String TEMP_DIR_VIDEO = EXG_DIR_BASE+VIDEO_DIR_PATH;
	
	public static final String ZIP_NAME = "image.zip" ;//压缩包文件名
	
	
	public static String DIR_TEMP = "/WEB-INF/temp"; //生成图像的文件夹的路径
	
	public static String RES_PATH = "/images/result/"; //生成的结果存放路径

	public static final boolean IS_HADOOP = false;
	public static final boolean ENABLE_DUPLICAT_FLITER = false;
	public static final String DUPLICATE_TOKEN_TIME = "t";
	public static final String DUPLICATE_TOKEN_RANDOM = "r";

	public static final int _SINGLE_FILE = 1;
	public static final int _SINGLE_FILE_BATCH = 2;
	public static final int _BATCH_FILES_PARAMS = 3;
	public static final int _BATCH_FILES_SERVER = 4;

	public static final int _BATCH_MODEL = 1;

	
	public static final int THYROID_PHYSIOLOGICAL = 1; // 正常的属性 
	public static final int THYROID_PATHOLOGY = 2; // 病理属性
	public static final int THYROID_WORD_FREQUENCY = 3; // 词频属性
	public static final int THYROID_FREQUENCY_COUNT = 50; //词频统计
	public static final String THYROID_ELEMENT = "ai_node_thyroid_element"; // 病例集
	public static final String THYROID_MALADY = "ai_node_thyroid_malady"; // 病名集
	
	/**
	 * 30 * 1000L is 30000 milliseconds, or 30 seconds. It is stored as a boxed Long.
	 */
	public static final Long SSO_DELAY_TIME = 30 * 1000L; // 单位毫秒

	public static final int FILE_PARTITION_CHUNK_SIZE = 8192; // 文件分块大小
	public static final String DB_NAME_NOT_FOUND = "默认数据库名不能为空";
	public static final String CALL_METHOD_NOT_FOUND = "调用方式错误";

	/** 静态变量定义，用来做提示语 */
	public static final String ISEXIT = " 已经存在！";
	public static final String ADDSUCCESS = " 添加成功！";
	public static final String ADDFAIL = " 添加失败！";
	public static final String MODIFYSUCCESS = " 修改成功！";
	public static final String MODIFYFAIL = " 修改失败！";
	public static final String DELETESUCCESS = " 删除成功！ ";
	public static final String DELETEFAIL = " 删除失败！";
	public static final String CANNOTMERGE = " 选择的命令不能合并! ";
	public static final String MERGESUCCESS = " 合并成功！ ";
	public static final String MERGEFAIL = " 合并失败！ ";
	public static final String TARGET_NOT_FOUND = " 操作目标不存在！ ";

	public static String getDefaultDB() {
		return AiGlobalDB.defaultDB;
	}

	public static boolean isTransactionSupported() {
		return AiGlobalDB.isTransactionSupported;
	}

	public static boolean bindAgent() {
		boolean result = true;
		// Slot 0 is the medicine namespace and receives five map names. Slot 1 is stock, with two
		// maps and one collection. Slot 2 is bp, with one map. The AiGlobalDist arrays must be
		// large enough for these indices, or the call throws ArrayIndexOutOfBoundsException. Each
		// call overwrites the same slots with the same values, so calling it more than once
		// changes nothing further. The method always returns true.
		AiGlobalDist.AGENT_NAMESPACES[0] = RJH_AGENT_NAMESPACE;
		AiGlobalDist.AGENT_MAPS[0][0] = RJH_SHAPE_COUNT_MAP;
		AiGlobalDist.AGENT_MAPS[0][1] = RJH_AREA_EIGEN_MAP;
		AiGlobalDist.AGENT_MAPS[0][2] = RJH_STRIP_EIGEN_MAP;
		AiGlobalDist.AGENT_MAPS[0][3] = RJH_STRUCTURE_MAP;
		AiGlobalDist.AGENT_MAPS[0][4] = RJH_TRAINING_MAP;
		AiGlobalDist.AGENT_NAMESPACES[1] = AiGlobal.STOCK_AGENT_NAMESPACE;
		AiGlobalDist.AGENT_MAPS[1][0] = AiGlobal.STOCK_COUNT_MAP;
		AiGlobalDist.AGENT_MAPS[1][1] = AiGlobal.STOCK_ID_MAP;
		AiGlobalDist.AGENT_COLLECTIONS[1][0] = STOCK_LIST;
		AiGlobalDist.AGENT_NAMESPACES[2] = BP_AGENT_NAMESPACE;
		AiGlobalDist.AGENT_MAPS[2][0] = BP_SHAPE_COUNT_MAP;
		
		return result;
	}

	public static HashMap<String, DBInfo> getDbinfos(){
		return AiGlobalDB.dbinfos;
	}
	
	public static AiGlobalDB getGlobal() {
		return AiGlobalDB.global;
	}


	public static final int IMMEDIATE_START = 1; // 立即启动任务命令
	public static final int IMMEDIATE_STOP = 0; // 立即停止任务命令

	public static final int ERROR_PRIORITY = 0; // 优先级
	public static final int LEARNING_PRIORITY = 1; // 优先级

	public static final String TODAY = "1"; // 今天
	public static final String YESTERDAY = "2"; // 昨天
	public static final String THIS_WEEK = "3"; // 本周
	public static final String LAST_WEEK = "4"; // 上周
	public static final String THIS_MONTH = "5"; // 本月
	public static final String LAST_MONTH = "6"; // 上月

	/**
	 * These status codes are not consecutive. Code 1 means running, 3 success, 4 error, 5 alarm
	 * and 7 stop; 2 and 6 are not used here.
	 */
	public static final int RUNNING = 1; // 运行
	public static final int SUCCESS = 3; // 成功
	public static final int ERROR = 4; // 错误
	public static final int ALARM = 5; // 告警
	public static final int STOP = 7; // 停止

	public static final String SECRET_KEY = "SECRET_KEY"; // 内置密钥
	public static final String VALID_PERIOD = "VALID_PERIOD"; // 有效期限
	/**
	 * Read from ServiceInfoConfig once, when the class loads, the same way as DIAGNOSE_TRUTH_FILE.
	 */
	public static final String LICENSE_NAME = ServiceInfoConfig.getLicenseName();

	public static final int MAX_CACHE_SIZE = 2048;

	public static final String LINKTYPE_SSH = "1";
	public static final String LINKTYPE_JMX = "2";
	public static final String LINKTYPE_ADAPTER = "3";

	/**
	 * Each flag copies one entry of the inherited _TRIGGER_LEVELS array when the class loads. Only
	 * indices 0 to 5 and 7 are read. A later change to the array does not reach these fields.
	 */
	public static boolean IS_SENTENCE_LEARNING_SENSIBLE = _TRIGGER_LEVELS[0];
	public static boolean IS_PHRASE_LEARNING_SENSIBLE = _TRIGGER_LEVELS[1];
	public static boolean IS_NODES_LEARNING_SENSIBLE = _TRIGGER_LEVELS[2];
	public static boolean IS_STRUCTURE_LEARNING_SENSIBLE = _TRIGGER_LEVELS[3];
	public static boolean IS_ARTICLE_LEARNING_SENSIBLE = _TRIGGER_LEVELS[4];
	public static boolean IS_MATRIX_INITIAL_SENSIBLE = _TRIGGER_LEVELS[5];
	public static boolean IS_EDGES_LEARNING_SENSIBLE = _TRIGGER_LEVELS[7];

	/**
	 * Each weight is an entry of _RESOURCE_LEVELS multiplied by 8.0. The indices read are 0 to 5,
	 * 7 and 8, and index 8 feeds the article stacking weight.
	 */
	public static final double RES_SENTENCE_LEARNING_WEIGHT = _RESOURCE_LEVELS[0] * 8.0;
	public static final double RES_PHRASE_LEARNING_WEIGHT = _RESOURCE_LEVELS[1] * 8.0;
	public static final double RES_NODES_LEARNING_WEIGHT = _RESOURCE_LEVELS[2] * 8.0;
	public static final double RES_STRUCTURE_LEARNING_WEIGHT = _RESOURCE_LEVELS[3] * 8.0;
	public static final double RES_ARTICLE_LEARNING_WEIGHT = _RESOURCE_LEVELS[4] * 8.0;
	public static final double RES_MATRIX_LEARNING_WEIGHT = _RESOURCE_LEVELS[5] * 8.0;
	public static final double RES_EDGES_LEARNING_WEIGHT = _RESOURCE_LEVELS[7] * 8.0;
	public static final double RES_ARTICLE_STACKING_WEIGHT = _RESOURCE_LEVELS[8] * 8.0;

	/**
	 * Article pooling uses a fixed count of 2. Every other count takes its weight, truncated to an
	 * int, when the weight exceeds 2, and otherwise uses 2. For example, a weight of 4.0 gives 4
	 * threads, 3.9 gives 3, and 1.6 falls back to 2. No count here ends up below 2.
	 */
	public static int ARTICLE_POOLING_THREAD_COUNT = 2;
	public static int ARTICLE_LEARNING_THREAD_COUNT = RES_ARTICLE_LEARNING_WEIGHT > 2 ? (int) RES_ARTICLE_LEARNING_WEIGHT : 2;
	public static int ARTICLE_STACKING_THREAD_COUNT = RES_ARTICLE_STACKING_WEIGHT > 2 ? (int) RES_ARTICLE_STACKING_WEIGHT : 2;
	public static int KEYWORD_LEARNING_THREAD_COUNT = RES_SENTENCE_LEARNING_WEIGHT > 2 ? (int) RES_SENTENCE_LEARNING_WEIGHT : 2;
	public static int FACTOR_LEARNING_THREAD_COUNT = RES_PHRASE_LEARNING_WEIGHT > 2 ? (int) RES_PHRASE_LEARNING_WEIGHT : 2;
	public static int NODES_LEARNING_THREAD_COUNT = RES_NODES_LEARNING_WEIGHT > 2 ? (int) RES_NODES_LEARNING_WEIGHT : 2;
	public static int STRUCTURE_LEARNING_THREAD_COUNT = RES_STRUCTURE_LEARNING_WEIGHT > 2 ? (int) RES_STRUCTURE_LEARNING_WEIGHT : 2;
	public static int MATRIX_LEARNING_THREAD_COUNT = RES_MATRIX_LEARNING_WEIGHT > 2 ? (int) RES_MATRIX_LEARNING_WEIGHT : 2;
	public static int EDGES_LEARNING_THREAD_COUNT = RES_EDGES_LEARNING_WEIGHT > 2 ? (int) RES_EDGES_LEARNING_WEIGHT : 2;

	public static final int _DEBUG_LEVEL = 1;
	public static final boolean IS_DUMMY = false;
}
