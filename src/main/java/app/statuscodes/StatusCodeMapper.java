/*
 * Static lookups translate codes in both directions: between two integer schemes, and between
 * negative error codes and their names. No state is kept, so calls need no order.
 */
package app.statuscodes;

public abstract class StatusCodeMapper {

  /**
   * Codes 0 to 5 each get a distinct value that toInternalCode maps back, e.g. 4 becomes 1 and 1
   * returns to 4 through that method's default. Null gives 0.
   */
  public static int toLegacyCode(Integer code) {
    if (code == null) {
      return 0;
    }

    switch (code) {
      case 0:
        return 6;
      case 1:
        return 3;
      case 2:
        return 4;
      case 3:
        return 5;
      case 4:
        return 1;
      case 5:
        return 8;
      default:
        return -1;
    }
  }

  /**
   * Codes without a case, including 0 and -1, fall to 4.
   */
  public static int toInternalCode(int code) {
    switch (code) {
      case 3:
        return 1;
      case 4:
        return 2;
      case 5:
        return 3;
      case 6:
        return 0;
      case 8:
        return 5;
      default:
        return 4;
    }
  }

  /**
   * Null or empty input gives -1, the same as API_NOT_AVAILABLE; other unlisted names give -100.
   */
  public static int fromStatusString(String value) {
    if (value == null || value.isEmpty()) {
      return -1;
    }

    switch (value) {
      case "API_NOT_AVAILABLE":
        return -1;
      case "ANDROID_PLAY_STORE_NOT_FOUND":
        return -2;
      case "ANDROID_NETWORK_ERROR":
        return -3;
      case "ANDROID_PLAY_SERVICES_NOT_FOUND":
        return -4;
      case "ANDROID_CANNOT_BIND_TO_SERVICE":
        return -5;
      case "ANDROID_PLAY_STORE_VERSION_OUTDATED":
        return -6;
      case "ANDROID_PLAY_SERVICES_VERSION_OUTDATED":
        return -7;
      case "ANDROID_CLIENT_TRANSIENT_ERROR":
        return -8;
      case "ANDROID_APP_NOT_OWNED":
        return -9;
      case "ANDROID_SDK_VERSION_OUTDATED":
        return -10;
      default:
        return -100;
    }
  }

  /**
   * Unlisted codes keep their number, e.g. 7 gives ERROR_CODE_7, which fromStatusString turns into
   * -100.
   */
  public static String toStatusString(int code) {
    switch (code) {
      case -1:
        return "API_NOT_AVAILABLE";
      case -2:
        return "ANDROID_PLAY_STORE_NOT_FOUND";
      case -3:
        return "ANDROID_NETWORK_ERROR";
      case -4:
        return "ANDROID_PLAY_SERVICES_NOT_FOUND";
      case -5:
        return "ANDROID_CANNOT_BIND_TO_SERVICE";
      case -6:
        return "ANDROID_PLAY_STORE_VERSION_OUTDATED";
      case -7:
        return "ANDROID_PLAY_SERVICES_VERSION_OUTDATED";
      case -8:
        return "ANDROID_CLIENT_TRANSIENT_ERROR";
      case -9:
        return "ANDROID_APP_NOT_OWNED";
      case -10:
        return "ANDROID_SDK_VERSION_OUTDATED";
      case -100:
        return "ANDROID_INTERNAL_ERROR";
      default:
        return "ERROR_CODE_" + code;
    }
  }

}
