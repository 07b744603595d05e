/*
 * Holds one configured plugin (service, operator, class name, archive file, mccmnc, type and
 * flags) and creates its CocosPlugin instance on demand. createPlugin returns the cached instance
 * once it reports isDone. Otherwise it copies the named .jar or .apk from the assets folder
 * paysdk/ into app storage and loads the class through a DexClassLoader that writes into the
 * private outdex directory. When loading from a .jar fails, it tries the app's own class loader.
 * The loaded class must extend CocosPlugin; it is instantiated at most once and initialized on
 * each call until isDone is set.
 */
package com.valriza.framework;

import com.valriza.LogTag;
import com.valriza.util.ClassUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;

public class CocosPluginEntry {
    public String service = "";
    public String operator = "";
    public String pluginClass = "";
    public CocosPlugin plugin = null;
    /**
     * 256 is also the value CocosPlugin.getPluginType returns when no entry matches.
     */
    public int type = 256;
    public String jar = "";
    public String mccmnc = "";
    public boolean isDefault = false;
    public boolean onload = false;

    public CocosPluginEntry(String service, String operator, String cls, String jar, String mccmnc, int type, boolean onload, boolean defaultPlugin) {
        this.service = service;
        this.operator = operator;
        this.pluginClass = cls;
        this.jar = jar;
        this.mccmnc = mccmnc;
        this.type = type;
        this.onload = onload;
        this.isDefault = defaultPlugin;
    }

    /**
     * Get class for a class name from the app's own class loader.
     *
     * @param cc		The framework interface.
     * @param className	The class name of the plugin to be returned.
     * @return			class instance, or null if className is null
     * @throws 			ClassNotFoundException
     */
    private Class getClassByName(CocosInterface cc, String className)
            throws ClassNotFoundException {
        Class clz = null;
        if (className != null) {
            clz = Class.forName(className);
        }
        return clz;
    }

    /**
     * A new DexClassLoader is built on each call. Its parent is the activity's class loader, so
     * parent-first delegation makes the loaded class share the app's CocosPlugin type, which the
     * isAssignableFrom check in isCocosPlugin depends on.
     */
    private Class getClassByName(CocosInterface cc, String dexInternalStoragePath, String optimizedDexOutputPath, String className)
            throws ClassNotFoundException {
        LogTag.debug("getClassByName(): dexInternalStoragePath=%s, optimizedDexOutputPath=%s, clazz=%s", dexInternalStoragePath, optimizedDexOutputPath, className);
        Class clz = null;

        DexClassLoader dcl = new DexClassLoader(dexInternalStoragePath, optimizedDexOutputPath, null, cc.getActivity().getClassLoader());
        LogTag.debug("DexClassLoader: " + dcl);
        if (className != null) {
            clz = dcl.loadClass(className);
        }
        LogTag.debug("class: " + clz);
        return clz;
    }

    private boolean isCocosPlugin(Class<?> clz) {
        return clz != null ? CocosPlugin.class.isAssignableFrom(clz) : false;
    }

    /**
     * The class is loaded again on every call until the cached plugin reports isDone; a null
     * return means no usable plugin class was found.
     */
    CocosPlugin createPlugin(CocosInterface cc, boolean isBackground) {
        CocosPlugin ret = null;
        if (plugin != null && plugin.isDone) {
            ret = plugin;
        }
        else {
            Class clz = null;
            File ouputDir = cc.getActivity().getDir("outdex", 0);
            if (!ouputDir.exists()) {
                ouputDir.mkdirs();
            }

            File dexfile = new File(jar);
            File dexoutputFile = null;
            // The output name swaps the extension, so a jar named pay.jar maps to outdex/pay.dex.
            // Other extensions leave dexoutputFile null and skip the cleanup.
            if (jar.endsWith(".jar")) {
                dexoutputFile = new File(ouputDir, dexfile.getName().replace(".jar", ".dex"));
            } else if (jar.endsWith(".apk")) {
                dexoutputFile = new File(ouputDir, dexfile.getName().replace(".apk", ".dex"));
            }
            // A leftover optimized file is removed before loading; if it cannot be deleted, null
            // is returned and nothing is loaded.
            if (dexoutputFile != null && dexoutputFile.exists()) {
                if (!dexoutputFile.delete()) {
                    LogTag.warn("Delete " + dexoutputFile + " failed.");
                    return ret;
                }
            }

            if (jar.endsWith(".jar")) {
                try {
                    InputStream is = cc.getActivity().getResources().getAssets().open("paysdk/" + jar);

                    clz = getClassByName(cc, ClassUtil.copyDex(cc.getActivity(), is, jar).getAbsolutePath(), ouputDir.getAbsolutePath(), pluginClass);
                } catch (Exception e) {
                    // Only .jar entries get this fallback to the app's class loader; an .apk
                    // failure just logs and leaves clz null.
                    try {
                        clz = getClassByName(cc, pluginClass);
                    } catch (ClassNotFoundException e1) {
                        LogTag.error("getClassByName error", e1);
                    }
                }
            } else if (jar.endsWith(".apk")) {
                try {
                    InputStream is = cc.getActivity().getResources().getAssets().open("paysdk/" + jar);
                    clz = getClassByName(cc, ClassUtil.copyDex(cc.getActivity(), is, jar).getAbsolutePath(), ouputDir.getAbsolutePath(), pluginClass);
                } catch (Exception e) {
                    LogTag.error("getClassByName error: ", e);
                }
            }
            // A class that is null or not a CocosPlugin leaves the cached plugin untouched and
            // returns null.
            if (isCocosPlugin(clz)) {
                // An instance kept from an earlier call is reused. A new one needs an accessible
                // no-argument constructor, or the failure is logged and null is returned.
                if (plugin == null) {
                    try {
                        plugin = (CocosPlugin)clz.newInstance();
                    } catch (IllegalAccessException e) {
                        LogTag.error("newInstance error: ", e);
                    } catch (InstantiationException e) {
                        LogTag.error("newInstance error: ", e);
                    }
                }

                // initialize runs again on each call while isDone is still false.
                if (plugin != null && !plugin.isDone) {
                    plugin.initialize(cc);
                }
                ret = plugin;
            }
        }
        return ret;
    }

    /**
     * Keeps the text after the last dot, so "com.a.Pay" gives "Pay", a name without a dot comes
     * back unchanged, and a trailing dot gives an empty string.
     */
    public String getClassName(String cls) {
        String value = cls;

        int ns = value.lastIndexOf(".");
        if (ns >= 0) {
            value = value.substring(ns+1, value.length());
        }

        return value;
    }

    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("service["+service).append("] operator["+operator).append("] class["+pluginClass)
           .append("] jar["+jar).append("] mccmnc["+mccmnc).append("] onload["+onload)
           .append("] type["+type).append("] default["+isDefault).append("]");
        return str.toString();
    }
}
