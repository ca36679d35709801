package com.pelnotra;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent_indigo = 2131034137;
        public static int accent_pink = 2131034140;
        public static int accent_teal = 2131034141;
        public static int accent_violet = 2131034142;
        public static int bg_dark = 2131034149;
        public static int black = 2131034150;
        public static int gradient_indigo = 2131034211;
        public static int nav_item_color = 2131035054;
        public static int primary_accent = 2131035057;
        public static int primary_accent_light = 2131035058;
        public static int progress_bg = 2131035067;
        public static int surface_dark = 2131035074;
        public static int surface_dark_variant = 2131035075;
        public static int text_primary = 2131035082;
        public static int text_secondary = 2131035083;
        public static int white = 2131035086;

        private color() {
        }
    }

    public static final class layout {
        public static int activity_audio_cutter = 2131427356;
        public static int activity_equalizer = 2131427357;
        public static int activity_library = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_settings = 2131427360;
        public static int activity_vibe_matcher = 2131427361;
        public static int dialog_add_songs = 2131427378;
        public static int item_add_song_select = 2131427381;
        public static int item_equalizer_band = 2131427382;
        public static int item_lyric_line = 2131427383;
        public static int item_playlist = 2131427384;
        public static int item_recently_played = 2131427385;
        public static int item_song = 2131427386;

        private layout() {
        }
    }

    public static final class anim {
        public static int item_animation_slide_up = 2130771997;
        public static int layout_animation_slide_up = 2130771998;

        private anim() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class drawable {
        public static int app_logo = 2131165304;
        public static int circle_color_indigo = 2131165315;
        public static int circle_color_pink = 2131165316;
        public static int circle_color_teal = 2131165317;
        public static int circle_color_violet = 2131165318;
        public static int gradient_art_placeholder = 2131165324;
        public static int gradient_art_placeholder_2 = 2131165325;
        public static int gradient_art_placeholder_3 = 2131165326;
        public static int gradient_art_placeholder_4 = 2131165327;
        public static int ic_back = 2131165329;
        public static int ic_chevron_down = 2131165336;
        public static int ic_close = 2131165339;
        public static int ic_copy = 2131165340;
        public static int ic_download = 2131165341;
        public static int ic_equalizer = 2131165342;
        public static int ic_favorite = 2131165345;
        public static int ic_favorite_border = 2131165346;
        public static int ic_home = 2131165347;
        public static int ic_info = 2131165348;
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int ic_library = 2131165352;
        public static int ic_lyrics = 2131165353;
        public static int ic_more = 2131165357;
        public static int ic_pause = 2131165363;
        public static int ic_play = 2131165364;
        public static int ic_playlist_add = 2131165365;
        public static int ic_refresh = 2131165366;
        public static int ic_repeat = 2131165367;
        public static int ic_search = 2131165368;
        public static int ic_settings = 2131165370;
        public static int ic_shuffle = 2131165371;
        public static int ic_skip_next = 2131165372;
        public static int ic_skip_previous = 2131165373;
        public static int ic_sleep_timer = 2131165374;
        public static int ic_vibe_palette = 2131165375;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }

    public static final class style {
        public static int Base_Theme_MusicPlayer = 2131820671;
        public static int Theme_MusicPlayer = 2131821393;

        private style() {
        }
    }

    public static final class id {
        public static int audioVisualizer = 2131230805;
        public static int bottomNavigation = 2131230822;
        public static int bottomSheetPlayer = 2131230823;
        public static int btnClearSearch = 2131230828;
        public static int btnCollapse = 2131230829;
        public static int btnColorIndigo = 2131230830;
        public static int btnColorPink = 2131230831;
        public static int btnColorTeal = 2131230832;
        public static int btnColorViolet = 2131230833;
        public static int btnCopyLyrics = 2131230834;
        public static int btnCreatePlaylist = 2131230835;
        public static int btnCutterBack = 2131230836;
        public static int btnCutterEndMinus = 2131230837;
        public static int btnCutterEndPlus = 2131230838;
        public static int btnCutterPlayPreview = 2131230839;
        public static int btnCutterSave = 2131230840;
        public static int btnCutterStartMinus = 2131230841;
        public static int btnCutterStartPlus = 2131230842;
        public static int btnDeletePlaylist = 2131230843;
        public static int btnDownloadLyrics = 2131230844;
        public static int btnEqualizerBack = 2131230845;
        public static int btnFullFavorite = 2131230846;
        public static int btnFullNext = 2131230847;
        public static int btnFullPlayPause = 2131230848;
        public static int btnFullPlaylistAdd = 2131230849;
        public static int btnFullPrev = 2131230850;
        public static int btnFullRepeat = 2131230851;
        public static int btnFullShuffle = 2131230852;
        public static int btnHomeSettings = 2131230853;
        public static int btnLibraryBack = 2131230854;
        public static int btnLyricsToggle = 2131230855;
        public static int btnMiniNext = 2131230856;
        public static int btnMiniPlayPause = 2131230857;
        public static int btnMoreOptions = 2131230858;
        public static int btnPlayVibePlaylist = 2131230859;
        public static int btnSettingsBack = 2131230860;
        public static int btnTabFavorites = 2131230861;
        public static int btnTabPlaylists = 2131230862;
        public static int btnVibeBack = 2131230863;
        public static int btnVibeMatcher = 2131230864;
        public static int cardBands = 2131230869;
        public static int cardBassBoost = 2131230870;
        public static int cardCrossfade = 2131230871;
        public static int cardCrossfadeIconBg = 2131230872;
        public static int cardCutterSongInfo = 2131230873;
        public static int cardEnableEq = 2131230874;
        public static int cardEqIconBg = 2131230875;
        public static int cardEqualizer = 2131230876;
        public static int cardEqualizerIconBg = 2131230877;
        public static int cardFullArt = 2131230878;
        public static int cardLyrics = 2131230879;
        public static int cardMiniArt = 2131230880;
        public static int cardPreset = 2131230881;
        public static int cardRescan = 2131230882;
        public static int cardRescanIconBg = 2131230883;
        public static int cardSleepTimer = 2131230884;
        public static int cardSleepTimerBadge = 2131230885;
        public static int cardSleepTimerIconBg = 2131230886;
        public static int cardSpeedChip = 2131230887;
        public static int cardThemeIconBg = 2131230888;
        public static int cardThemeToggle = 2131230889;
        public static int cardVirtualizer = 2131230890;
        public static int cardWaveformContainer = 2131230891;
        public static int checkboxSelect = 2131230902;
        public static int coordinatorLayout = 2131230921;
        public static int cutterLayoutRoot = 2131230929;
        public static int equalizerMain = 2131230974;
        public static int equalizerToolbar = 2131230975;
        public static int etSearch = 2131230977;
        public static int fullPlayerLayout = 2131230997;
        public static int fullPlayingProgress = 2131230998;
        public static int headerLayout = 2131231009;
        public static int headersContainer = 2131231011;
        public static int imgAboutIcon = 2131231026;
        public static int imgAddSongArt = 2131231027;
        public static int imgAlbumArt = 2131231028;
        public static int imgCrossfadeIcon = 2131231029;
        public static int imgCutterArt = 2131231030;
        public static int imgCutterPlayIcon = 2131231031;
        public static int imgEqIcon = 2131231032;
        public static int imgEqualizerIcon = 2131231033;
        public static int imgFullArt = 2131231034;
        public static int imgFullPlayPause = 2131231035;
        public static int imgMiniArt = 2131231036;
        public static int imgPlaylistArt = 2131231037;
        public static int imgRescanIcon = 2131231038;
        public static int imgSleepTimerIcon = 2131231039;
        public static int imgThemeIcon = 2131231040;
        public static int layoutBandsContainer = 2131231054;
        public static int layoutEndControl = 2131231055;
        public static int layoutLyricsUtils = 2131231056;
        public static int layoutSelectionInfo = 2131231057;
        public static int layoutStartControl = 2131231058;
        public static int libraryCategoryLayout = 2131231062;
        public static int libraryHeaderLayout = 2131231063;
        public static int libraryMain = 2131231064;
        public static int main = 2131231071;
        public static int mainScreenContent = 2131231072;
        public static int miniPlayerLayout = 2131231102;
        public static int miniProgressBar = 2131231103;
        public static int navigation_home = 2131231147;
        public static int navigation_library = 2131231148;
        public static int navigation_search = 2131231150;
        public static int navigation_settings = 2131231151;
        public static int playbackControlsRow = 2131231200;
        public static int playerCenterContainer = 2131231201;
        public static int presetInputLayout = 2131231204;
        public static int rvAddSongs = 2131231221;
        public static int rvLibrary = 2131231222;
        public static int rvLyrics = 2131231223;
        public static int rvSongs = 2131231224;
        public static int rvVibeSongs = 2131231225;
        public static int searchHeaderLayout = 2131231236;
        public static int seekBandLevel = 2131231247;
        public static int seekBassBoost = 2131231248;
        public static int seekCutterEnd = 2131231249;
        public static int seekCutterStart = 2131231250;
        public static int seekVirtualizer = 2131231251;
        public static int settingsContentLayout = 2131231255;
        public static int settingsMain = 2131231256;
        public static int settingsToolbar = 2131231257;
        public static int spinnerPresets = 2131231275;
        public static int switchBassBoost = 2131231298;
        public static int switchEqEnable = 2131231299;
        public static int switchThemeMode = 2131231300;
        public static int switchVirtualizer = 2131231301;
        public static int timeRelativeLayout = 2131231335;
        public static int txtAddSongArtist = 2131231355;
        public static int txtAddSongTitle = 2131231356;
        public static int txtArtistName = 2131231357;
        public static int txtBandFrequency = 2131231358;
        public static int txtBandLevel = 2131231359;
        public static int txtBassBoostValue = 2131231360;
        public static int txtCrossfadeStatus = 2131231361;
        public static int txtCutterArtist = 2131231362;
        public static int txtCutterDurationSelected = 2131231363;
        public static int txtCutterEndLabel = 2131231364;
        public static int txtCutterStartLabel = 2131231365;
        public static int txtCutterTitle = 2131231366;
        public static int txtFullArtist = 2131231367;
        public static int txtFullCurrentTime = 2131231368;
        public static int txtFullTitle = 2131231369;
        public static int txtFullTotalTime = 2131231370;
        public static int txtLibrarySubtitle = 2131231371;
        public static int txtLibraryTitle = 2131231372;
        public static int txtLyricLine = 2131231373;
        public static int txtMiniArtist = 2131231374;
        public static int txtMiniTitle = 2131231375;
        public static int txtNoLyrics = 2131231376;
        public static int txtPlaylistName = 2131231377;
        public static int txtSleepTimerBadge = 2131231378;
        public static int txtSleepTimerStatus = 2131231379;
        public static int txtSongCount = 2131231380;
        public static int txtSongDuration = 2131231381;
        public static int txtSongTitle = 2131231382;
        public static int txtSongsTitle = 2131231383;
        public static int txtSpeedLabel = 2131231384;
        public static int txtTabFavorites = 2131231385;
        public static int txtTabPlaylists = 2131231386;
        public static int txtVibeSongCount = 2131231387;
        public static int txtVirtualizerValue = 2131231388;
        public static int vibeBlue = 2131231396;
        public static int vibeControlHeader = 2131231397;
        public static int vibeEmptyState = 2131231398;
        public static int vibeGreen = 2131231399;
        public static int vibeHeaderLayout = 2131231400;
        public static int vibeLoadingLayout = 2131231401;
        public static int vibeMain = 2131231402;
        public static int vibeOrange = 2131231403;
        public static int vibePaletteScroll = 2131231404;
        public static int vibePurple = 2131231405;
        public static int vibeRed = 2131231406;
        public static int vibeYellow = 2131231407;
        public static int waveformTrimView = 2131231418;

        private id() {
        }
    }
}
