/*
 * Holds the app's shared constants: storage directories under the external storage root, action
 * codes, intent-extra and preference keys, pen colors, and workflow process codes. Fields in an
 * interface are implicitly public, static and final, and the directory paths are computed once,
 * when the interface is first initialized.
 */
package com.almetix.dingzheng;

import android.graphics.Color;
import android.os.Environment;

import java.io.File;

/**
 * The literal String and int values are compile-time constants and are copied into the classes
 * that use them, so changing one requires recompiling those classes. The path fields are computed
 * at runtime, for example the external storage root followed by /dzpdffiles/download.
 */
public interface ContantsValue {
    /**
     * 应用根路径
     */
    String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath().toString();
    /**
     * 应用存储路径
     */
    String APP_DIR = SDCARD_PATH + File.separator + "dzpdffiles";
    /**
     * 应用下载路径
     */
    String DOWNLOAD_DIR = APP_DIR + File.separator + "download";
    /**
     * 其它附件路径
     */
    String ATTACHMENT_DIR = APP_DIR + File.separator + "attachment";
    /**
     * 存放字体路径
     */
    String FONT_DIR = APP_DIR + File.separator + "fonts";
    /**
     * 印章存放路径
     */
    String STAMP_PIC_DIR = APP_DIR + File.separator + "stamp";
    
    /**
     * 无动作
     */
    int NO_ACTION = -1;
    /**
     * 保存手写回调
     */
    int ACTION_SAVE = 301;
    /**
     * These action codes, like ACTION_SAVE, fall in the range 300 to 310 and are all distinct, so
     * a receiver can tell them apart with a single switch.
     */
    int ACTION_BACK = 300;
    int ACTION_RETREADT = 302;
    int ACTION_HANDLE_END = 303;
    int ACTION_CANCEL_READ = 304;
    int ACTION_CANCEL_HANDLE = 305;
    int ACTION_TRANSFER_HANDLE = 307;
    /**
     * 传阅已读
     */
    int ACTION_TRANSFER_READ = 306;
    int ACTION_LEADERSHIP_APPROVAL = 308;
    int ACTION_LEADERSHIP_READ = 309;
    int ACTION_ASSOCIATE_DOCUMENT = 310;
    /**
     * 笔选择完成
     */
    String ACTION_PEN_SELECT = "com.ebensz.SWITCHPENFINISH";

    /**
     * An opaque literal kept exactly as written; nothing here derives or checks it.
     */
    String COPY_RIGHT = "SxD/phFsuhBWZSmMVtSjKZmm/c/3zSMrkV2Bbj5tznSkEVZmTwJv0wwMmH/+p6wLiUHbjadYueX9v51H9GgnjUhmNW1xPkB++KQqSv/VKLDsR8V6RvNmv0xyTLOrQoGzAT81iKFYb1SZ/Zera1cjGwQSq79AcI/N/6DgBIfpnlwiEiP2am/4w4+38lfUELaNh5C7n4Jtum06mWTdz23o7mFRwMCcXWoB3/cjdeWMXwfZ1d7Mu5rxq86C0yoIskpO3LsBnTq/iX+ep3TE/SoY8kSWf+4xV1W2D+MzPGfKCj26lZhbc0wZsYY7F8fGE4DHlE3IGgptZfqgNkP9FLygE0MFXMK4QXaTO8XI3XeXAZ/DRxGlM0Z1i9LBa4erv7apXqrZ7N8rlC14y2s4Oh5J5+EtQMm4WIhSHqFRZkU2A2yCDw8PZKEIbpaqdJMEuMRcucFAKPT377gbzSx9eH9NzfyNiKjbry9Ch/o2yRRV5LhJI9M1w26H+EvO7A/JnRx2IjNGplhhRsC3O5iPLwL7ckqsqM3gNkmtfAazbHIsQYJ+1R2uxcQpqlUzcvoObAbdXdMtkCnTkc1jEQ72pA6sShfwwaoglNI0mR8KGlaZlQs=";

    /**
     * The name of the preferences file that holds pen settings; the four key strings below name
     * entries inside that file.
     */
    String SHARED_PREFS_NAME = "KgPenWidthPref";
    String PREFS_KGWRITE_WIDTH = "kgwriteWidth";
    String PREFS_KGWRITE_COLOR = "kgwriteColor";
    String PREFS_ANNOT_WIDTH = "annotWidth";
    String PREFS_TAGGED_WIDTH = "taggedWidth";

    /**
     * 传递pdf路径key
     */
    String KEY_FILE_PATH = "filePath";
    /**
     * 传递缓存路径
     */
    String KEY_CACHE_PATH = "cachePath";
    /**
     * 人员身份
     */
    String KEY_USER_IDENTITY = "userIdentity";
    /**
     * pdf文件链接
     */
    String KEY_PDF_URL = "pdfDownloadUrl";

    /**
     * 上传文件链接
     */
    String KEY_UPLOAD_URL = "uploadUrl";

    /**
     * 流程跟踪链接
     */
    String KEY_PROCESS_FOLLOW = "processFollowUrl";
    /**
     * 操作模式
     */
    String KEY_OPERATION_MODE = "operationMode";
    /**
     * 手写功能服务器模式
     */
    String KEY_HANDWRITE_MODE = "handwriteMode";
    /**
     * 手写模式
     */
    int MODE_EBEN = 0;
    /**
     * The two values expected under KEY_HANDWRITE_MODE, 0 and 1.
     */
    int MODE_ALMETIX = 1;
    /**
     * 批注内容
     */
    String KEY_NOTE_CONTENT = "noteStr";
    /**
     * 批注时间
     */
    String KEY_NOTE_TIME = "noteTimeStr";
    /**
     * 是否聚焦
     */
    String KEY_IS_FOCUS = "isFocus";

    /**
     * 保存文件方式
     */
    int SAVE_HANDWRITE = 1;
    /**
     * The two save kinds are 1 and 2; NO_ACTION (-1) is kept separate from them.
     */
    int SAVE_DOCUMENT = 2;
    /**
     * 批注 是否可以编辑
     */
    String KEY_NOTE_CAN_EDIT = "noteCanEdit";
    /**
     * 流程时间
     */
    String KEY_PROCESS_TIME = "processTime";
    /**
     * 公章信息
     */
    String KEY_STAMP_INFO = "stampInfo";

    /**
     * 传递意见配置
     */
    String KEY_TAB_KIND = "tabKind";
    /**
     * 传递拥有手写
     */
    String KEY_IS_HAVEHANDWRITE = "isHaveHandwrite";
    /**
     * 获取是否拥有手写批注结果
     */
    String KEY_GET_HAVEHANDWRITE_RESULT = "getHaveHandwriteResult";
    /**
     * 业务类型
     */
    String KEY_BUSINESS_PROCESSES = "businessProcesses";
    /**
     * 是否可以双指缩放  "1"：可以缩放；  "0"不可以缩放
     */
    String KEY_CAN_GESTURE_ZOOM = "canGestureZoom";
    /**
     * 是否可以双击放大缩小   "1"：可以缩放；  "0"不可以缩放
     */
    String KEY_CAN_DOUBLE_ZOOM = "canDoubleZoom";
    /**
     * PDF是否可以编辑 "1"：可以次操作；  否则不可以次操作
     */
    String KEY_PDF_CAN_EDIT = "pdfCanEdit";
    /**
     * 书写类型颜色
     */
    String KEY_PEN_COLOR_VALUES = "penColorValues";
    /**
     * 自定义字体类型
     */
    String KEY_FONT_PATHS = "fontPaths";
    /**
     * 领导姓名
     */
    String KEY_LEADER_NAME = "leaderName";
    /**
     * 秘书姓名
     */
    String KEY_SECRETARY_NAME = "secretaryName";
    /**
     * 领导的人员身份
     */
    String ID_LEADER = "1";
    /**
     * 秘书的人员身份
     */
    String ID_SECRETARY = "0";
    /**
     * 手写笔 粗细 初始化配置
     */
    String KEY_MAX_PEN_WIDTH = "maxPenWidth";
    /**
     * These strings equal the literal extra names CommentPop puts on the HandwriteActivity intent,
     * so the receiver can read the widths back with these constants.
     */
    String KEY_MEDIUM_PEN_WIDTH = "mediumPenWidth";
    String KEY_MIN_PEN_WIDTH = "minPenWidth";
    /**
     * 传递的pdf作者
     */
    String KET_PDF_EDITOR_AUTHOR = "pdfEditorAuthor";
    /**
     *  文件更新字段
     */
    String KEY_ATTACHMENT_FILE = "attachment_file";
    /**
     * 接收下载的路径
     */
    String KEY_ATTACHMENT_PATH = "attachmentPath";
    /**
     * 附件原始名称
     */
    String KEY_ATTACHMENT_REAL_NAME = "realName";
    /**
     * 附件保存名称
     */
    String KEY_ATTACHMENT_SAVE_NAME = "saveName";
    /**
     * 附件文件大小
     */
    String KEY_ATTACHMENT_SIZE = "attachmentSize";
    /**
     * 附件上传时间
     */
    String KEY_ATTACHMENT_TIME = "attachmentTime";

    /**
     * 参阅原始名称
     */
    String KEY_REFERENCE_REAL_NAME = "referenceRealName";
    /**
     * 参阅保存名称
     */
    String KEY_REFERENCE_SAVE_NAME = "referenceSaveName";
    /**
     * 参阅文件大小
     */
    String KEY_REFERENCE_SIZE = "referenceSize";
    /**
     * 参阅上传时间
     */
    String KEY_REFERENCE_TIME = "referenceTime";
    /**
     * 接收参阅的路径
     */
    String KEY_REFERENCE_PATH = "referencePath";
    /**
     * 是否拥有注释
     */
    String KEY_ANNOT_TXT_PATH = "annotTxtPath";
    /**
     * 拥有本地注释文档地址
     */
    String KEY_ATTACHMENT_UPLOAD_PATH = "attachmentUploadPath";
    /**
     * 下载文件类型 预览文件类型
     */
    int TYPE_DOWNLOAD_FILE=1001;
    /**
     *下载附件类型
     */
    int TYPE_DOWNLOAD_ATTACHMENT=1002;
    /**
     * 下载参阅类型
     */
    int TYPE_DOWNLOAD_REFERENCE=1003;

    /**
     * 下载附件
     */
    String KEY_ATTACHMENT_ANNOT = "attachmentAnnot";
    /**
     * 接受版权
     */
    String KEY_COPYRIGHT = "copyRight";
    /**
     * The order sets the index: 0 is black, 1 is red and 2 is blue.
     */
    int[] m_penColors = {
            Color.BLACK,
            Color.RED,
            Color.BLUE
    };
    /**
     * 关联文档
     */
    String USER_EXTENSION_NAME = "|标注";
    /**
     * There is only one highlight color, so index 0 is the only valid index.
     */
    int[] m_taggedColors = {
            Color.YELLOW
    };
    /**
     * preview标注
     */
    String TAGGED = "tagged";

    /**
     * 标记属性
     */
    String KEY_ASS_DOC_MODULEID = "associateDocModuleId";
    /**
     * Each of these keys is matched by its exact string value, so sender and receiver must use the
     * same constant.
     */
    String KEY_ASS_DOC_WORKID = "associateDocWordId";
    String KEY_ASS_DOC_TITLE = "associateDocTitle";
    String KEY_ASS_DOC_SUBMITTIME = "associateDocSubmitTime";
    String KEY_ASS_DOC_USERID = "associateDocUserId";
    /**
     * 待办流程类型
     */
    /* 待办 */
    String PROCESS_DAIBAN = "0";
    /* 已阅 */
    String PROCESS_YIYUE = "102";
    /* 待阅 */
    String PROCESS_DAIYUE = "2";
    /* 已办 */
    String PROCESS_YIBAN = "101";
    /**
     * The process codes are strings ("0", "2", "101", "102" and "999" for none), so they must be
     * compared with equals, not ==.
     */
    String PROCESS_NONE = "999";

}
