/*
 * Lists resource files by path and, in a second array, one int per path in the same order. Both
 * arrays hold 72 entries, so a position in one matches the same position in the other. Interface
 * fields are implicitly public, static and final, but final fixes only the array references, so
 * the contents can still be changed at run time.
 */
package unnamed;

public interface Resources {
    /**
     * Each path starts with a slash, the form that Class.getResourceAsStream resolves from the
     * root of the class path rather than from the package. A path added or removed here needs its
     * matching entry at the same position in resourceSizes.
     */
    public static final String[] resourcePaths = {
        "/modelanims.bin", "/animdata.dat", "/canyon.m3g", "/cars.bin",
        "/cars.m3g", "/carshadow.m3g", "/color.dat", "/country.m3g",
        "/events.bin", "/fx.m3g", "/icon.png", "/image.dat",
        "/professional.m3g", "/showdome.m3g", "/skydomes.m3g", "/strings_en.bin",
        "/tracks.bin", "/tracktexture_canyon.m3g", "/tracktexture_country.m3g", "/tracktexture_professional.m3g",
        "/tunershop.bin", "/type01.m3g", "/type02.m3g", "/fixedblackfont.mxf",
        "/fixedblackfont.png", "/fixedwhitefont.mxf", "/fixedwhitefont.png", "/font.png",
        "/font_title.mxf", "/font_title.png", "/smallwhitefont.mxf", "/smallwhitefont.png",
        "/back.amr", "/car_bump.amr", "/car_crash.amr", "/car_drift.amr",
        "/car_falling.amr", "/car_rising.amr", "/lights_high.amr", "/lights_low.amr",
        "/menu_select.amr", "/navi.amr", "/select.amr", "/toggle.amr",
        "/hubselect.png", "/hud_combo_counter.png", "/hud_elements.png", "/hud_frame.png",
        "/hud_speedo_numbers.png", "/hud_startinglights.png", "/hud_tacho.png", "/indicator.png",
        "/menus.png", "/menu_title_banner_magenta.png", "/menu_track_select_arrow.png", "/menu_trophy_icon.png",
        "/menu_tuner_upgrade_icons.png", "/padlock.png", "/title.png", "/ui_arrows.png",
        "/ui_lvl.png", "/ui_lvl_bars.png", "/ui_upgrades.png", "/battlemachine_grip_01_export_184.bin",
        "/battlemachine_grip_02_export_184.bin", "/battlemachine_grip_03_export_184.bin", "/react_grip_01_export_184.bin", "/react_grip_02_export_184.bin",
        "/react_grip_03_export_184.bin", "/superpromotion_grip_01_export_184.bin", "/superpromotion_grip_02_export_184.bin", "/superpromotion_grip_03_export_184.bin"
    };

    /**
     * Entries must stay in the order of resourcePaths. Values may repeat: the three tracktexture
     * entries all hold 16761, and the first entry, 200, belongs to /modelanims.bin.
     */
    public static final int[] resourceSizes = {
        200, 5380, 28881, 1161, 199433, 8234, 105, 30158, 58, 27774, 580, 810,
        38749, 21552, 19274, 6444, 91, 16761, 16761, 16761, 161, 11580,
        10880, 13, 510, 13, 510, 438, 777, 560, 777,
        916, 614, 358, 2342, 2534, 5254, 5190, 710,
        838, 114, 230, 678, 326, 4448, 1648, 2641,
        1507, 989, 2741, 1837, 1213, 15311, 3853, 1321,
        1243, 2490, 1422, 6632, 1337, 1353, 1106, 2589,
        1071, 741, 866, 864, 855, 912, 878, 955,
        976
    };
}
