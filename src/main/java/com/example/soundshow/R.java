package com.example.soundshow;

public final class R {
  private R() {}

  public static final class color {
    public static int background_dark = 2131034141;

    public static int button_accent = 2131034152;

    public static int button_dark = 2131034153;

    public static int button_idle = 2131034154;

    public static int button_playing = 2131034157;

    public static int button_ready = 2131034158;

    public static int card_dark = 2131034161;

    public static int config_background = 2131034177;

    public static int orange = 2131034882;

    public static int orange_dark = 2131034883;

    public static int orange_light = 2131034884;

    public static int status_green = 2131034899;

    public static int status_red = 2131034900;

    public static int surface_dark = 2131034901;

    public static int surface_variant = 2131034902;

    public static int text_gray = 2131034909;

    public static int text_hint = 2131034910;

    public static int text_inverse = 2131034911;

    public static int text_light = 2131034912;

    public static int text_primary = 2131034913;

    public static int text_secondary = 2131034914;

    private color() {}
  }

  public static final class drawable {
    public static int bg_activation_gradient = 2131165305;

    public static int bg_button_dark_rounded = 2131165306;

    public static int bg_button_orange_rounded = 2131165307;

    public static int bg_button_red_rounded = 2131165308;

    public static int bg_circle_white_translucent = 2131165309;

    public static int bg_sound_button_auto = 2131165310;

    public static int bg_sound_button_idle = 2131165311;

    public static int bg_sound_button_playing = 2131165312;

    public static int bg_sound_button_ready = 2131165313;

    public static int ic_launcher_background = 2131165358;

    public static int ic_lock_closed = 2131165359;

    public static int ic_lock_open = 2131165360;

    public static int ripple_sound_button = 2131165442;

    public static int seekbar_track = 2131165443;

    public static int thumb_volume = 2131165445;

    private drawable() {}
  }

  public static final class id {
    public static int action_config = 2131230775;

    public static int action_exit = 2131230779;

    public static int action_lock = 2131230781;

    public static int action_mic = 2131230784;

    public static int btnActivar = 2131230814;

    public static int btnAppMode = 2131230815;

    public static int btnArchivos = 2131230816;

    public static int btnBackupRestore = 2131230817;

    public static int btnBorrar = 2131230818;

    public static int btnCambiarDispositivo = 2131230819;

    public static int btnConfigPlayStop = 2131230820;

    public static int btnCopyButton = 2131230821;

    public static int btnCrearShow = 2131230822;

    public static int btnDeleteButton = 2131230823;

    public static int btnDestello = 2131230824;

    public static int btnEnviarEmail = 2131230825;

    public static int btnGestionShows = 2131230826;

    public static int btnGuardar = 2131230827;

    public static int btnGuardarBackup = 2131230828;

    public static int btnLicenciaInfo = 2131230829;

    public static int btnPlay = 2131230830;

    public static int btnPlayShow = 2131230831;

    public static int btnRestaurarBackup = 2131230832;

    public static int btnSeleccionar = 2131230833;

    public static int btnSelectFile = 2131230834;

    public static int btnStop = 2131230835;

    public static int btnTamanoBoton = 2131230836;

    public static int btnTestTrim = 2131230837;

    public static int btnVoiceVolumeControl = 2131230838;

    public static int btnVolver = 2131230839;

    public static int btnVolverBackup = 2131230840;

    public static int btnVolverLicencia = 2131230841;

    public static int btnVolverTamano = 2131230842;

    public static int checkIsBackground = 2131230852;

    public static int checkLoop = 2131230853;

    public static int checkPlayAfterPrevious = 2131230854;

    public static int checkPlayWithPrevious = 2131230855;

    public static int editCodigo = 2131230908;

    public static int editEmail = 2131230909;

    public static int editFrase = 2131230910;

    public static int editFrasePlayShow = 2131230911;

    public static int editFraseStop = 2131230912;

    public static int editFraseUndo = 2131230913;

    public static int editFraseVolDown = 2131230914;

    public static int editFraseVolUp = 2131230915;

    public static int editNombre = 2131230916;

    public static int editStartDelaySec = 2131230917;

    public static int editTrimEnd = 2131230918;

    public static int editTrimStart = 2131230919;

    public static int iconAutoPlay = 2131230962;

    public static int iconBackground = 2131230963;

    public static int iconLoop = 2131230964;

    public static int iconPlayWith = 2131230965;

    public static int imgLogo = 2131230972;

    public static int layoutCodigo = 2131230983;

    public static int layoutDuration = 2131230984;

    public static int layoutEmail = 2131230985;

    public static int layoutMixer = 2131230986;

    public static int layoutTestProgress = 2131230987;

    public static int layoutTrim = 2131230988;

    public static int listaArchivos = 2131230998;

    public static int loadingOverlay = 2131230999;

    public static int previewButton = 2131231106;

    public static int previewName = 2131231107;

    public static int previewNumber = 2131231108;

    public static int previewPhrase = 2131231109;

    public static int progressActivar = 2131231110;

    public static int recyclerButtons = 2131231116;

    public static int recyclerShows = 2131231117;

    public static int root = 2131231124;

    public static int rootAdd = 2131231125;

    public static int seekBarDuration = 2131231148;

    public static int seekBtnHeight = 2131231149;

    public static int seekFadeIn = 2131231150;

    public static int seekFadeOut = 2131231151;

    public static int seekMixerBackground = 2131231152;

    public static int seekMixerEffects = 2131231153;

    public static int seekProgreso = 2131231154;

    public static int seekRepeatCount = 2131231155;

    public static int seekSensibilidad = 2131231156;

    public static int seekTestProgress = 2131231157;

    public static int seekTextSize = 2131231158;

    public static int seekVolume = 2131231159;

    public static int seekVolumen = 2131231160;

    public static int switchFlashlight = 2131231196;

    public static int switchMicToolbar = 2131231197;

    public static int toolbar = 2131231233;

    public static int txtArchivo = 2131231248;

    public static int txtBackupStatus = 2131231249;

    public static int txtBtnHeightLabel = 2131231250;

    public static int txtButtonSubtitle = 2131231251;

    public static int txtButtonTitle = 2131231252;

    public static int txtContactEmail = 2131231253;

    public static int txtContactoEmail = 2131231254;

    public static int txtCredits = 2131231255;

    public static int txtDeregisterStatus = 2131231256;

    public static int txtDurationValue = 2131231257;

    public static int txtError = 2131231258;

    public static int txtEstado = 2131231259;

    public static int txtFadeInLabel = 2131231260;

    public static int txtFadeOutLabel = 2131231261;

    public static int txtInfo = 2131231262;

    public static int txtLicCodigo = 2131231263;

    public static int txtLicEmail = 2131231264;

    public static int txtLoadingMessage = 2131231265;

    public static int txtName = 2131231266;

    public static int txtNombre = 2131231267;

    public static int txtNombreShow = 2131231268;

    public static int txtNumber = 2131231269;

    public static int txtPhrase = 2131231270;

    public static int txtPistaActual = 2131231271;

    public static int txtProgresoActual = 2131231272;

    public static int txtProgresoTotal = 2131231273;

    public static int txtRepeatCountLabel = 2131231274;

    public static int txtSensibilidadDescripcion = 2131231275;

    public static int txtSensibilidadValor = 2131231276;

    public static int txtShowActivo = 2131231277;

    public static int txtTestDuration = 2131231278;

    public static int txtTestProgress = 2131231279;

    public static int txtTextSizeLabel = 2131231280;

    public static int txtTitulo = 2131231281;

    public static int txtVersionApp = 2131231282;

    public static int txtVoiceStatus = 2131231283;

    public static int txtVolumeLabel = 2131231284;

    private id() {}
  }

  public static final class layout {
    public static int action_switch_mic = 2131427356;

    public static int activity_activation = 2131427357;

    public static int activity_backup_restore = 2131427358;

    public static int activity_button_size = 2131427359;

    public static int activity_config_play_stop = 2131427360;

    public static int activity_config_voice_volume = 2131427361;

    public static int activity_edit_button = 2131427362;

    public static int activity_file_manager = 2131427363;

    public static int activity_flashlight_settings = 2131427364;

    public static int activity_license_info = 2131427365;

    public static int activity_main = 2131427366;

    public static int activity_settings = 2131427367;

    public static int activity_show_list = 2131427368;

    public static int activity_splash = 2131427369;

    public static int item_add_button = 2131427388;

    public static int item_archivo = 2131427389;

    public static int item_show = 2131427390;

    public static int item_sound_button = 2131427391;

    public static int list_item_copy_button = 2131427392;

    public static int spinner_item_multiline = 2131427453;

    private layout() {}
  }

  public static final class menu {
    public static int main_menu = 2131558400;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820572;

    public static int gcm_defaultSenderId = 2131820623;

    public static int google_api_key = 2131820624;

    public static int google_app_id = 2131820625;

    public static int google_crash_reporting_api_key = 2131820626;

    public static int google_storage_bucket = 2131820627;

    public static int project_id = 2131820737;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_SoundMagic2 = 2131886200;

    public static int Theme_SoundMagic2 = 2131886709;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;

    private xml() {}
  }
}
