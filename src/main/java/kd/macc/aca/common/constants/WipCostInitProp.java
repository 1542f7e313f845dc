/*
 * Declares keys used by one form as interface constants, added to those of BaseProp: its fields,
 * entry grids, fieldsets, toolbar buttons and operations. Names mix camel case and upper case. The
 * platform matches on the value, not the name, so two differently styled names with the same value
 * select the same element.
 */
package kd.macc.aca.common.constants;

public interface WipCostInitProp extends BaseProp {

    String org = "org";
    String MANUORG = "manuorg";
    String costAccount = "costaccount";
    String element = "element";
    String subElement = "subelement";
    String outsourcetype = "outsourcetype";
    String costCenter = "costcenter";
    String costObject = "costobject";
    String currency = "currency";
    String entryEntity = "entryentity";
    String subEntryEntity = "subentryentity";
    String subEntryEntityToolbar = "subentryentitytoolbar";
    /**
     * elementType maps to the bare key "type", not to a value built from the word element.
     */
    String elementType = "type";

    String subMateriel = "submateriel";
    String subBaseUnit = "subbaseunit";
    String assignedProduct = "assignedproduct";
    String baseUnit = "baseunit";

    /**
     * saveOp has the same value as BaseBillProp.SAVE; the OP_ keys below are also operation keys,
     * not field keys.
     */
    String saveOp = "save";

    String OP_NEW = "new";
    String OP_SUBMIT = "submit";
    String OP_UN_SUBMIT = "unsubmit";
    String OP_AUDIT = "audit";
    String OP_UN_AUDIT = "unaudit";
    String OP_DEL = "delete";
    /**
     * Each kind of export has its own key, so a check against one export operation does not catch
     * the other three.
     */
    String OP_EXPORT_EXPT = "exportlist_expt";
    String OP_EXPORT_LIST = "exportlistbyselectfields";
    String OP_EXPORT_DATA = "exportlist";
    String OP_EXPORT_LOG = "exportdetails";
    String OP_REFRESH = "refresh";
    String OP_CLOSE = "close";

    String seq = "seq";
    String initAmount = "initamt";
    String amount = "amount";
    String subAmount = "subamount";
    /**
     * subitemjson and its _tag companion are two separate field keys with distinct values.
     */
    String subitemjson = "subitemjson";
    String subitemjsonTag = "subitemjson_tag";

    String baseInfo = "fs_baseinfo";
    String costInfo = "fs_costinfo";
    String subMatInfo = "fs_submatinfo";

    String barNew = "bar_new";
    String barSave = "bar_save";
    String barDel = "bar_del";
    String barAudit = "bar_audit";

    String subMatVersion = "submatversion";
    String subAuxPty = "subauxpty";
    String subQty = "subqty";


    /**
     * The MAT_ group below repeats these four keys with a mat prefix, listed in a different order.
     */
    String YEAR_INPUT_QTY = "yearinputqty";
    String YEAR_FINISH_QTY =  "yearfinishqty";
    String YEAR_INPUT_AMT =  "yearinputamt";
    String YEAR_FINISH_AMT =  "yearfinishamt";

    String MAT_YEAR_INPUT_QTY =  "matyearinputqty";
    String MAT_YEAR_INPUT_AMT =  "matyearinputamt";
    String MAT_YEAR_FINISH_QTY =  "matyearfinishqty";
    String MAT_YEAR_FINISH_AMT =  "matyearfinishamt";

    String SOURCE = "source";

    String IMPORT_TYPE = "importtype";
    String IMPORT_TYPE_ENTRY = "entry";
    String IMPORT_TYPE_SUB_ENTRY = "subentry";
    String INIT_QTY = "initqty";
    String IMPORT_MFT_STOCK = "importmftstock";
    String PROCESS_SEQ = "processseq";
    String OPR_NO = "oprno";

    /**
     * PROCESS_ENTRY_ID and PROCESS_COST_CENTER join PROCESS_SEQ and OPR_NO as the process-level
     * keys.
     */
    String PROCESS_ENTRY_ID = "processentryid";

    String PROCESS_COST_CENTER = "processcostcenter";
}
