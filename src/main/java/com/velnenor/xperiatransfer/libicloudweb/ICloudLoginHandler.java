/*
 * Drives a login as a series of stages read from a JSON config, running one stage per runStep call
 * through ICloudStageHandler and tracking progress in an ICloudLoginState machine. A stage that
 * declares user inputs pauses the flow in RequireInput until inputValue supplies each named value,
 * which is stored in that stage's entry of the session values map passed to later stages. The
 * session values, cookie managers, ICloudInfo and the session info's abortError are handed to the
 * stage handler on every run, and a non-null abortError switches the state to Error. Once runStep
 * reports Finished, validate runs the stages of a second config against the same session. The
 * static redirect flag picks which config resources are loaded, so it takes effect only at
 * construction or reset.
 */
package com.velnenor.xperiatransfer.libicloudweb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ICloudLoginHandler {
	
	/**
	 * Codes reported by getErrorCode; within this class only ERROR_SETUPFAILED and ERROR_UNKNOWN
	 * are assigned, the rest come through the shared session info.
	 */
	public final static String ERROR_LOGINFAILED = "login_failed";
	public final static String ERROR_TWOFACTORFAILED = "two_factor_failed";
	public final static String ERROR_ACCOUNTDISABLED = "account_disabled";
	public final static String ERROR_VERIFICATIONCODELIMIT = "verification_code_limit";
	public final static String ERROR_SETUPFAILED = "setup_failed";
	public final static String ERROR_UNKNOWN = "error";
	
	protected final static String SESSIONVALUE_KEY_FULLURL = "full_url";
	protected final static String SESSIONVALUE_KEY_HTTPRESULTCODE = "http_result_code";
	protected final static String SESSIONVALUE_KEY_RESPONSEBODY = "response_body";
	
    public final static String INPUT_LOCALE = "locale";
    public final static String INPUT_LOGINEMAIL = "login_email";
    public final static String INPUT_LOGINPASSWORD = "login_password";
    public final static String INPUT_TWOFACTORCODE = "security_code";
	
	ICloudStageHandler mStageHandler;
	ICloudInfo mICloudInfo;
	
	ICloudLoginCallbacks mCallbacks;
	JSONObject mConfigJson;
	JSONObject mValidateJson;
	ICloudSessionInfo mSessionInfo;
	/**
	 * Maps a stage name to that stage's named values; each user input is written here under the
	 * stage that requested it.
	 */
	Map<String, Map<String,String>>  mSessionValues;
	/**
	 * Handed to the stage handler on every stage run; this class only replaces it with an empty
	 * map in initialize.
	 */
	Map<String, CookieManager> mSessionCookies;
	/**
	 * Inputs still awaited, in the order stages declared them; getRequiredInput reports the head
	 * and inputValue removes the entry it answers.
	 */
	List<UserInputValue> mCurrentUserInputs;
	/**
	 * Name of the stage most recently started, used to tag queued user inputs and in log messages.
	 */
	String mLastStageName;
	
	/**
	 * Index into the config's stages array of the next stage to run.
	 */
	int mCurrentStageIndex;
	/**
	 * Static, so it is shared by every handler instance, and constructing or resetting any handler
	 * puts it back to Idle for all of them.
	 */
	public static ICloudLoginState mCurrentState;
	/**
	 * Selects the _cn config resources; it is read only when initialize loads the configs, so
	 * changing it later needs reset.
	 */
	public static boolean isNeedRedirectToCNURL = false;
	
	/**
	 * One pending input: the name callers supply, the stage that asked for it, and the key its
	 * text is stored under in that stage's values.
	 */
	protected static class UserInputValue {
		String outValueKey;
		String valueName;
		String stageName;
	}
	
	/**
	 * The collaborators are built before initialize because initialize writes to mSessionInfo and
	 * reports config failures through the callbacks.
	 */
	public ICloudLoginHandler(ICloudLoginCallbacks callbacks) {
		mCallbacks = callbacks;
		mStageHandler = new ICloudStageHandler(callbacks);
		mSessionInfo = new ICloudSessionInfo();
		mICloudInfo = new ICloudInfo(mCallbacks);
		initialize();
	}
	
	/**
	 * Returns all per-login state to a fresh start and reloads both configs. If either stream
	 * fails, readAllToString gives an empty string, new JSONObject of that throws, and the state
	 * becomes Error with ERROR_SETUPFAILED, which runStep then returns without running a stage.
	 */
	private void initialize() {
		mConfigJson = null;
		mValidateJson = null;
		mSessionValues = new HashMap<String, Map<String,String>>();
		mSessionCookies = new HashMap<String, CookieManager>();
		mCurrentStageIndex = 0;
		mCurrentState = ICloudLoginState.Idle;
		mCurrentUserInputs = new ArrayList<UserInputValue>();
		mLastStageName = "";
		// Cleared before loading so an error from an earlier login does not survive a reset.
		mSessionInfo.abortError = null;
		
		try {
			mConfigJson = new JSONObject(getConfigJSON());
			mValidateJson = new JSONObject(getValidateJSON());
		} catch (Exception e) {
			mCurrentState = ICloudLoginState.Error;
			mSessionInfo.abortError = ERROR_SETUPFAILED;
			logException("Exception reading config json", e);
		} 
	}
	
	/*
	 * Returns Input Stream of config file
	 */
	protected InputStream getConfigFileStream() {
		if(isNeedRedirectToCNURL) {
			return mCallbacks.openJSONResourceStream("requests_cn");
		}
		else {
			return mCallbacks.openJSONResourceStream("requests");
		}
	}
	
	/*
	 * Returns String with contents of the config file to be used for the iCloud login
	 */
	protected String getConfigJSON() {
		// A failed or null stream yields an empty string here, which makes the parse in initialize
		// throw.
		return readAllToString(getConfigFileStream());
	}
	/**
	 * Null while no abort has been recorded.
	 */
	public String getErrorCode() {
		return mSessionInfo.abortError;
	}
	public ICloudInfo getICloudInfo() {
		return mICloudInfo;
	}
	
	/**
	 * Returns the name of the oldest pending input, or null when none is pending; inputValue still
	 * accepts the pending names in any order.
	 */
	public String getRequiredInput() {
		if(mCurrentUserInputs.isEmpty()) {
			return null;
		} else {
			return mCurrentUserInputs.get(0).valueName;
		}
	}
	
	public ICloudStageHandler getStageHandler() {
		return mStageHandler;
	}
	
	protected String getValidateJSON() {
        InputStream validateStream = null;
        if(isNeedRedirectToCNURL) {
        	validateStream = mCallbacks.openJSONResourceStream("validate_cn");
        }
        else {
        	validateStream = mCallbacks.openJSONResourceStream("validate");
        }
    	return readAllToString(validateStream);
	}
	
	/**
	 * Stores inputText under the first pending input whose valueName matches, in the values map of
	 * the stage that requested it (creating that map on first use), then drops the input from the
	 * pending list. Example: a stage named signin declares an input named email with out key user;
	 * inputValue("email", "a") puts user=a into the signin map. An unknown name is only logged and
	 * leaves the state unchanged.
	 */
	public ICloudLoginState inputValue(String valueName, String inputText) {
		Map<String, String> stageValues = null;
		UserInputValue valToRemove = null;
		Map<String, Map<String,String>> sessionValues = mSessionValues;
		String stageName = "";
		String outvalueKey = "";
		for(UserInputValue inValue : mCurrentUserInputs) {
			if (inValue.valueName.equals(valueName)) {
				stageName = inValue.stageName;
				outvalueKey = inValue.outValueKey;
				stageValues = sessionValues.get(stageName);
				if (stageValues == null) {
					stageValues = new HashMap<String, String>();
					sessionValues.put(stageName,  stageValues);
				}
				valToRemove = inValue;
				stageValues.put(outvalueKey, inputText);
				break;
			}
		}
		
		if(valToRemove != null) {
			mCurrentUserInputs.remove(valToRemove);
			// Outside RequireInput, for instance in Error, the state is left as is for
			// resetErrorCode to settle.
			if((mCurrentState == ICloudLoginState.RequireInput) && mCurrentUserInputs.isEmpty()) {
			    //All inputs have been received; continue
			    mCurrentState = ICloudLoginState.InProgress;
			}
		} else {
			
			logString("INPUT NOT FOUND " + valueName + " with " + mCurrentUserInputs.size() + " remaining");
		}
		
		return mCurrentState;
	}
	
	protected void logException(String information, Exception exception) {
		mCallbacks.logException(information, exception);
	}
	
	protected void logString(String message) {
		mCallbacks.logString(message);
	}
	
	/**
	 * Moves only Idle to InProgress; runStep also proceeds from Idle, since it returns early only
	 * for the five states it checks.
	 */
	public ICloudLoginState prepareSession() {		
		if (mCurrentState == ICloudLoginState.Idle) {
			mCurrentState = ICloudLoginState.InProgress;
		}
		return mCurrentState;
	}
	
	/**
	 * Reads in 4096-byte chunks until read returns 0 or less and decodes the collected bytes as
	 * UTF-8. Any exception, including one from a null stream, is logged and yields an empty string
	 * rather than partial data.
	 */
	protected String readAllToString(InputStream configStream) {
		try {
			ByteArrayOutputStream byteOutAll = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			
			int readCount = configStream.read(buffer);
			while(readCount > 0) {
				byteOutAll.write(buffer, 0, readCount);
				readCount = configStream.read(buffer);
			}
			
			return byteOutAll.toString(StandardCharsets.UTF_8.toString());
		} catch(Exception e) {
			logException("Exception reading string from input stream", e);
			return "";
		}
	}
	
	/**
	 * Starts over from the first stage with empty session values, cookies and pending inputs,
	 * re-reading the configs so a changed redirect flag takes effect; the stage handler and
	 * ICloudInfo instances are kept.
	 */
	public void reset() {
		logString("Reset login handler.");
		initialize();
	}
	
	/**
	 * Leaves Error for RequireInput when an input is still pending, otherwise for InProgress so the
	 * failed stage runs again, without changing the stage index.
	 */
	public void resetErrorCode() {
		if(mCurrentState == ICloudLoginState.Error) {
			mCurrentState = mCurrentUserInputs.isEmpty() ? ICloudLoginState.InProgress : ICloudLoginState.RequireInput;
		}
		// Cleared even when the state was not Error.
		mSessionInfo.abortError = null;
	}
	
	/**
	 * An abort leaves the stage index unchanged, so stepping back one resumes at the stage before
	 * the failed one. Example: the stage at index 3 sets an abort, the index stays 3, and this
	 * makes the next runStep rerun index 2, re-queuing any user inputs that stage declares. Each
	 * call steps back again, and from index 0 the index becomes -1, so the next stage lookup
	 * throws and runStep gives Error with ERROR_UNKNOWN.
	 */
	public void resetTwoFactorFailed() {
		logString("Reset two_factor_failed.");
		mCurrentStageIndex--;
		mCurrentState = ICloudLoginState.InProgress;
		mSessionInfo.abortError = null;
	}
	/**
	 * Runs the stage at the current index and advances the index unless the stage set abortError.
	 * It returns at once in Error, Finished, Canceled, RequireInput and Redirect, so callers keep
	 * calling it while it returns InProgress. A stage that ran and declares user_inputs queues
	 * each one and switches to RequireInput; the index still advances, so once the inputs arrive
	 * the next call runs the following stage. Reaching the end of the array gives Finished, which
	 * overrides a RequireInput raised by the last stage.
	 */
	public ICloudLoginState runStep() {
				
		if(mCurrentState == ICloudLoginState.Error) {
			return mCurrentState;
		}
		if(mCurrentState == ICloudLoginState.Finished) {
			return mCurrentState;
		}
		if(mCurrentState == ICloudLoginState.Canceled) {
			return mCurrentState;
		}
		if(mCurrentState == ICloudLoginState.RequireInput) {
			return mCurrentState;
		}
		if(mCurrentState == ICloudLoginState.Redirect) {
			return mCurrentState;
		}
		
		// Idle also becomes InProgress here.
		mCurrentState = ICloudLoginState.InProgress;
		try {
			// A missing stages array or an index out of range throws into the outer catch and
			// gives Error.
			JSONArray stageArray = mConfigJson.getJSONArray(CONFIG_KEY_STAGES);
			JSONObject stageObj = stageArray.getJSONObject(mCurrentStageIndex);
			mLastStageName = stageObj.optString(CONFIG_KEY_STAGENAME, "");
			// The stage handler signals failure by setting abortError on the shared session info;
			// a false return only skips queuing this stage's user inputs, and the index still
			// advances.
			boolean stageRan = mStageHandler.runStage(stageObj, mSessionValues, mSessionCookies, mICloudInfo, mSessionInfo);
			
			if(mSessionInfo.abortError != null) {
				mCurrentState = ICloudLoginState.Error;
			} else {
				// A malformed user_inputs entry is only logged; inputs queued before it stay
				// pending and the stage still counts as done.
				try {
					if(stageRan && stageObj.has(CONFIG_KEY_USERINPUTS)) {
						JSONArray userInputArray = stageObj.getJSONArray(CONFIG_KEY_USERINPUTS);
						for (int userInputIndex = 0; userInputIndex < userInputArray.length(); userInputIndex++) {
							JSONObject userInputObj = userInputArray.getJSONObject(userInputIndex);
							String userInputName = userInputObj.getString(CONFIG_KEY_VALUENAME);
							String userInputKey = userInputObj.getString(CONFIG_KEY_OUTVALUEKEY);
							UserInputValue nextInput = new UserInputValue();
							nextInput.valueName = userInputName;
							nextInput.stageName = mLastStageName;
							nextInput.outValueKey = userInputKey;
							mCurrentUserInputs.add(nextInput);					
							mCurrentState = ICloudLoginState.RequireInput;
						}
					}
				} catch (Exception e) {
					logException("Exception in user inputs, stage = " + mLastStageName, e);
				}

				mCurrentStageIndex++;	
				
				if(mCurrentStageIndex >= stageArray.length()) {
					mCurrentState = ICloudLoginState.Finished;
				}
			}
		} catch (Exception e) {
			mCurrentState = ICloudLoginState.Error;
			// Keeps an abort code the stage already set and fills in ERROR_UNKNOWN only when none
			// was set.
			if(mSessionInfo.abortError == null) {
				mSessionInfo.abortError = ERROR_UNKNOWN;
			}
			logException("Exception in stage, last stage = " + mLastStageName, e);
		}
		
		return mCurrentState;
	}
	
	/**
	 * Does nothing unless the state is Finished; it then runs every stage of the validate config
	 * in order against the same session values, cookies and info, stopping at the first that sets
	 * abortError. On success the state stays Finished. Unlike runStep, stage return values are
	 * discarded and user inputs are never queued.
	 */
	public ICloudLoginState validate() {
		logString("validate.");
		if(mCurrentState != ICloudLoginState.Finished) {
			return mCurrentState;
		}
		try {
			
			JSONArray validateStageArray = mValidateJson.getJSONArray(CONFIG_KEY_STAGES);
			for (int i = 0; i < validateStageArray.length(); i++) {
				JSONObject validateStageObj = validateStageArray.getJSONObject(i);
				mStageHandler.runStage(validateStageObj, mSessionValues, mSessionCookies, mICloudInfo, mSessionInfo);
				
				if(mSessionInfo.abortError != null) {
					mCurrentState = ICloudLoginState.Error;
					break;
				}
			}
		} catch (Exception e) {
			mCurrentState = ICloudLoginState.Error;
			if(mSessionInfo.abortError == null) {
				mSessionInfo.abortError = ERROR_UNKNOWN;
			}
			logException("Exception in validate,", e);
		}
		
		return mCurrentState;
	}
	
    /**
     * Key names and literal values for the request and validate config JSON. STAGENAME, VALUENAME
     * and MEMBERNAME all map to "name", so each reads that member of whatever object is being
     * parsed.
     */
    protected final static String CONFIG_KEY_ENCODING = "encoding";
    protected final static String CONFIG_KEY_ERRORCODE = "error_code";
    protected final static String CONFIG_KEY_ERRORCONDITIONS = "error_conditions";
    protected final static String CONFIG_KEY_EXTRACTPARAMS = "extract_params";
    protected final static String CONFIG_KEY_EXTRACTTYPE = "extract_type";
    protected final static String CONFIG_KEY_EXTRACTVALUES = "extract_values";
    protected final static String CONFIG_KEY_HTTPHEADERS = "http_headers";
    protected final static String CONFIG_KEY_INPARSETYPE = "in_parse_type";
    protected final static String CONFIG_KEY_INVALUEKEY = "in_value_key";
    protected final static String CONFIG_KEY_MEMBERNAME = "name";
    protected final static String CONFIG_KEY_OUTPARSETYPE = "out_parse_type";
    protected final static String CONFIG_KEY_OUTPUTPARAMS = "output_params";
    protected final static String CONFIG_KEY_OUTVALUEKEY = "out_value_key";
    protected final static String CONFIG_KEY_PATHCOMPONENTS = "in_parse_path_components";
    protected final static String CONFIG_KEY_PATHTYPE = "type";
    protected final static String CONFIG_KEY_POSTDATA = "post_data";
    protected final static String CONFIG_KEY_POSTDELIMINATOR = "out_parse_extract_post";
    protected final static String CONFIG_KEY_PREDELIMINATOR = "out_parse_extract_pre";
    protected final static String CONFIG_KEY_SESSIONSTAGE = "session_stage";
    protected final static String CONFIG_KEY_SESSIONSTAGES = "session_stages";
    protected final static String CONFIG_KEY_SOURCENAME = "source_name";
    protected final static String CONFIG_KEY_SOURCEPATH = "source_path";
    protected final static String CONFIG_KEY_SOURCETYPE = "source_type";
    protected final static String CONFIG_KEY_STAGECONDITIONS = "stage_conditions";
    protected final static String CONFIG_KEY_STAGENAME = "name";
    protected final static String CONFIG_KEY_STAGES = "stages";
    protected final static String CONFIG_KEY_TARGETNAME = "target_name";
    protected final static String CONFIG_KEY_TARGETPATH = "target_path";
    protected final static String CONFIG_KEY_TARGETTYPE = "target_type";
    protected final static String CONFIG_KEY_URLCOMPONENTS = "url_components";
    protected final static String CONFIG_KEY_URLMODE = "url_mode";
    protected final static String CONFIG_KEY_USERINPUTS = "user_inputs";
    protected final static String CONFIG_KEY_VALUELENGTH = "value_length";
    protected final static String CONFIG_KEY_VALUENAME = "name";
    protected final static String CONFIG_KEY_VALUETYPE = "value_type";
    protected final static String CONFIG_KEY_COMPAREACTION = "compare_action";
    protected final static String CONFIG_KEY_COMPARERESULT = "compare_result";
    protected final static String CONFIG_COMPARETYPE_HTTPRESULT = "http_result";
    protected final static String CONFIG_COMPARETYPE_STRING = "string";
    protected final static String CONFIG_KEY_COMPARETYPE = "compare_type";
    protected final static String CONFIG_KEY_COMPAREVALUE = "compare_value";
    protected final static String CONFIG_FILE_RESOURCE_NAME = "res/requests.json";
    protected final static String CONFIG_HTTPRESULT_SUCCESS = "success";
    protected final static String CONFIG_EXTRACTTYPE_STRING = "string";
    protected final static String CONFIG_ACTION_ABORTSESSION = "abort_session";
    protected static final String CONFIG_ACTION_SKIPSTAGE = "skip_stage";
    protected static final String CONFIG_COMPARE_EQUAL = "equal";
    protected static final String CONFIG_COMPARE_NOTEQUAL = "not_equal";
    protected static final String CONFIG_PARSETYPE_EXTRACTSTRING = "extract_string";
    protected static final String CONFIG_PARSETYPE_JSONPATH = "json_object_path";
    protected static final String CONFIG_EXTRACTTYPE_JSON = "json_members";
    protected static final String CONFIG_KEY_COOKIENAME = "cookie_name";
    protected static final String CONFIG_VALUETYPE_SESSIONCOOKIE = "session_cookie";
    protected static final String CONFIG_VALUETYPE_SESSIONVALUE = "session_value";
    protected static final String CONFIG_VALUETYPE_ICLOUDINFO = "icloud_info";
    protected static final String CONFIG_VALUETYPE_STRING = "string";
    protected static final String CONFIG_TARGETTYPE_ACCOUNT = "account";
    protected static final String CONFIG_TARGETTYPE_AUTHORIZATION = "authorization";
    protected static final String CONFIG_TARGETTYPE_CLIENT = "client";
    protected static final String CONFIG_TARGETTYPE_CONTENTTYPE = "content_type";
    protected static final String CONFIG_TARGETNAME_ACCOUNT = "account";
    protected static final String CONFIG_KEY_VALUE = "value";
    protected static final String CONFIG_TARGETNAME_CLIENT = "client";
    protected static final String CONFIG_TARGETNAME_COOKIES = "cookies";
    protected static final String CONFIG_TARGETPATH_ADSID = "adsid";
    protected static final String CONFIG_TARGETPATH_BUILDNUMBER = "build_number";
    protected static final String CONFIG_TARGETPATH_CLIENTID = "client_id";
    protected static final String CONFIG_TARGETPATH_CLIENTLOCALE = "locale";
    protected static final String CONFIG_TARGETPATH_COUNTRYCODE = "country_code";
    protected static final String CONFIG_TARGETPATH_DSID = "dsid";
    protected static final String CONFIG_TARGETPATH_FIRSTNAME = "first_name";
    protected static final String CONFIG_TARGETPATH_FULLNAME = "full_name";
    protected static final String CONFIG_TARGETPATH_HEADERSTRING = "header_string";
    protected static final String CONFIG_TARGETPATH_LASTNAME = "last_name";
    protected static final String CONFIG_TARGETPATH_LOCALE = "locale";
    protected static final String CONFIG_TARGETPATH_MASTERINGNUMBER = "mastering_number";
    protected static final String CONFIG_TARGETPATH_NOTIFICATIONID = "notification_id";
    protected static final String CONFIG_TARGETPATH_SOURCEURL = "source_url";
    protected static final String CONFIG_TARGETPATH_STATUS = "status";
    protected static final String CONFIG_TARGETPATH_URL = "url";
    protected static final String CONFIG_VALUETYPE_RANDOMHEX = "random_hex";
    protected static final String CONFIG_VALUETYPE_RANDOMUUID = "random_uuid";
    protected static final String CONFIG_ENCODING_URL = "url";
    protected static final String CONFIG_PATHTYPE_OBJECTMEMBER = "object_member";
    
    
}
