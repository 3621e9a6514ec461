/*
 * Holds one event record as a tree of mutable objects: the outer EventData owns one SdkInfo,
 * ConfigBlock, EventQueue and TraceInfo, SdkInfo owns an AppInfo, and ConfigBlock owns an
 * EventItem, each built fresh by its parent's constructor. There is no logic beyond field access,
 * so callers fill the tree through setters and read it back through getters. Every reference field
 * starts non-null except batchId and TraceInfo.attributes, and every reference setter rejects null
 * through Kotlin's checkNotNullParameter except setBatchId and TraceInfo.setAttributes. Getters
 * hand back the stored objects and lists themselves, so changes made through them show up in this
 * record.
 */
package com.pritanor.android.eventdata;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;

public final class EventData {
    private String appId;

    /**
     * Starts at -1 in the constructor, unlike the other int fields, which keep Java's default of
     * 0; setPriority stores any int without a range check.
     */
    private int priority;

    private String userId;

    private int sequence;

    private String sessionId;

    private String deviceId;

    private String title;

    private String token;

    /**
     * The four nested objects from here on are created per instance in the constructor, so two
     * EventData objects share none of them unless a setter installs the same object in both.
     */
    private SdkInfo sdkInfo;

    private ConfigBlock config;

    private EventQueue eventQueue;

    /**
     * Not assigned in the constructor, so it reads 0 until setTimestamp is called.
     */
    private long timestamp;

    private TraceInfo meta;

    private String label;

    private String version;

    /**
     * The only top-level reference field with no default: it is null until setBatchId stores a
     * value, so getBatchId can return null.
     */
    private String batchId;

    /**
     * enabled, status, retryCount and total are not touched by the constructor and start at false
     * and 0; their setters accept any value.
     */
    private boolean enabled;

    private int status;

    private int retryCount;

    private int total;

    public final String getAppId() {
        return this.appId;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getToken() {
        return this.token;
    }

    public final SdkInfo getSdkInfo() {
        return this.sdkInfo;
    }

    public final ConfigBlock getConfig() {
        return this.config;
    }

    /**
     * Returns the held EventQueue itself, so adding to its lists changes this record rather than a
     * copy.
     */
    public final EventQueue getEventQueue() {
        return this.eventQueue;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final TraceInfo getMeta() {
        return this.meta;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String getBatchId() {
        return this.batchId;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final int getStatus() {
        return this.status;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final int getTotal() {
        return this.total;
    }

    /**
     * Gives every reference field except batchId a non-null starting value, so a fresh instance
     * can be read through any getter but getBatchId without null checks.
     */
    public EventData() {
        super();
        // appId, deviceId and version start as the text "0", while the other string fields start
        // empty.
        this.appId = "0";
        this.priority = -1;
        this.userId = "";
        this.sessionId = "";
        this.deviceId = "0";
        this.title = "";
        this.token = "";
        // Each nested object is built by its own constructor, which in turn creates its own lists
        // and child objects, so the whole tree exists before any setter runs.
        this.sdkInfo = new SdkInfo();
        this.config = new ConfigBlock();
        this.eventQueue = new EventQueue();
        this.meta = new TraceInfo();
        this.label = "";
        this.version = "0";
    }

    public final void setAppId(String appId) {
        // Kotlin's checkNotNullParameter throws when appId is null, so once constructed the field
        // cannot be set back to null; "<set-?>" is the parameter name reported in that exception's
        // message.
        Intrinsics.checkNotNullParameter(appId, "<set-?>");
        this.appId = appId;
    }

    /**
     * No range check: any int, including -1 or other negative values, replaces the starting -1.
     */
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setUserId(String userId) {
        Intrinsics.checkNotNullParameter(userId, "<set-?>");
        this.userId = userId;
    }

    public final void setSessionId(String sessionId) {
        Intrinsics.checkNotNullParameter(sessionId, "<set-?>");
        this.sessionId = sessionId;
    }

    public final void setTitle(String title) {
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }

    public final void setSdkInfo(SdkInfo sdkInfo) {
        Intrinsics.checkNotNullParameter(sdkInfo, "<set-?>");
        // Replaces the whole SdkInfo subtree; lists reached through the old instance stop being
        // part of this record, though anyone still holding that instance can keep using it.
        this.sdkInfo = sdkInfo;
    }

    public final void setConfig(ConfigBlock config) {
        Intrinsics.checkNotNullParameter(config, "<set-?>");
        // Replaces the ConfigBlock and with it the EventItem it owns.
        this.config = config;
    }

    public final void setEventQueue(EventQueue eventQueue) {
        Intrinsics.checkNotNullParameter(eventQueue, "<set-?>");
        this.eventQueue = eventQueue;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setMeta(TraceInfo meta) {
        Intrinsics.checkNotNullParameter(meta, "<set-?>");
        this.meta = meta;
    }

    public final void setLabel(String label) {
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this.label = label;
    }

    public final void setVersion(String version) {
        Intrinsics.checkNotNullParameter(version, "<set-?>");
        this.version = version;
    }

    public final void setBatchId(String batchId) {
        // Unlike the other string setters this one has no null check, so passing null returns
        // batchId to its unset state.
        this.batchId = batchId;
    }

    public final void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    public final void setToken(String token) {
        Intrinsics.checkNotNullParameter(token, "<set-?>");
        this.token = token;
    }

    public final void setDeviceId(String deviceId) {
        Intrinsics.checkNotNullParameter(deviceId, "<set-?>");
        this.deviceId = deviceId;
    }

    /**
     * Application name plus a list of permissions; both start non-null, and the list is untyped,
     * so nothing checks what kind of elements it holds.
     */
    public static final class AppInfo {
        private String appName;

        private ArrayList permissions;

        public final String getAppName() {
            return this.appName;
        }

        public final ArrayList getPermissions() {
            return this.permissions;
        }

        public AppInfo() {
            super();
            this.appName = "";
            this.permissions = new ArrayList<>();
        }

        public final void setAppName(String appName) {
            Intrinsics.checkNotNullParameter(appName, "<set-?>");
            this.appName = appName;
        }

        /**
         * Stores the caller's list object directly, so later changes the caller makes to that list
         * are seen through getPermissions.
         */
        public final void setPermissions(ArrayList permissions) {
            Intrinsics.checkNotNullParameter(permissions, "<set-?>");
            this.permissions = permissions;
        }
    }

    /**
     * SDK name and version with an owned AppInfo and four lists; attributes and tags can be
     * swapped through setters, while errors and warnings are fixed at construction.
     */
    public static final class SdkInfo {
        private String sdkName;

        private String sdkVersion;

        private AppInfo appInfo;

        private ArrayList attributes;

        private ArrayList tags;

        /**
         * Final with no setter: the list created in the constructor stays for the life of the
         * object, and callers change its contents through getErrors; warnings works the same way.
         */
        private final ArrayList errors;

        private final ArrayList warnings;

        public final String getSdkName() {
            return this.sdkName;
        }

        public final String getSdkVersion() {
            return this.sdkVersion;
        }

        public final AppInfo getAppInfo() {
            return this.appInfo;
        }

        public final ArrayList getAttributes() {
            return this.attributes;
        }

        public final ArrayList getTags() {
            return this.tags;
        }

        public final ArrayList getErrors() {
            return this.errors;
        }

        public final ArrayList getWarnings() {
            return this.warnings;
        }

        public SdkInfo() {
            super();
            this.sdkName = "";
            this.sdkVersion = "";
            // A fresh AppInfo per SdkInfo, so setAppInfo is the only way two SdkInfo objects can
            // end up sharing one.
            this.appInfo = new AppInfo();
            this.attributes = new ArrayList();
            this.tags = new ArrayList();
            this.errors = new ArrayList();
            this.warnings = new ArrayList();
        }

        public final void setSdkName(String sdkName) {
            Intrinsics.checkNotNullParameter(sdkName, "<set-?>");
            this.sdkName = sdkName;
        }

        public final void setSdkVersion(String sdkVersion) {
            Intrinsics.checkNotNullParameter(sdkVersion, "<set-?>");
            this.sdkVersion = sdkVersion;
        }

        public final void setAppInfo(AppInfo appInfo) {
            Intrinsics.checkNotNullParameter(appInfo, "<set-?>");
            this.appInfo = appInfo;
        }

        public final void setAttributes(ArrayList attributes) {
            Intrinsics.checkNotNullParameter(attributes, "<set-?>");
            this.attributes = attributes;
        }

        public final void setTags(ArrayList tags) {
            Intrinsics.checkNotNullParameter(tags, "<set-?>");
            this.tags = tags;
        }
    }

    /**
     * One item with an id, four descriptive strings, an untyped property list, a count and a
     * timestamp; count and timestamp start at 0 because the constructor leaves them alone.
     */
    public static final class EventItem {
        private String itemId;

        private String itemName;

        private String itemType;

        private String itemValue;

        private String itemLabel;

        private ArrayList properties;

        private int count;

        private long timestamp;

        public final String getItemName() {
            return this.itemName;
        }

        public final String getItemType() {
            return this.itemType;
        }

        public final String getItemValue() {
            return this.itemValue;
        }

        public final String getItemLabel() {
            return this.itemLabel;
        }

        public final ArrayList getProperties() {
            return this.properties;
        }

        public final int getCount() {
            return this.count;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public EventItem() {
            super();
            // itemId starts as "0"; the other four strings start empty.
            this.itemId = "0";
            this.itemName = "";
            this.itemType = "";
            this.itemValue = "";
            this.itemLabel = "";
            this.properties = new ArrayList();
        }

        public final void setItemId(String itemId) {
            Intrinsics.checkNotNullParameter(itemId, "<set-?>");
            this.itemId = itemId;
        }

        public final void setItemName(String itemName) {
            Intrinsics.checkNotNullParameter(itemName, "<set-?>");
            this.itemName = itemName;
        }

        public final void setItemType(String itemType) {
            Intrinsics.checkNotNullParameter(itemType, "<set-?>");
            this.itemType = itemType;
        }

        public final void setItemValue(String itemValue) {
            Intrinsics.checkNotNullParameter(itemValue, "<set-?>");
            this.itemValue = itemValue;
        }

        public final void setItemLabel(String itemLabel) {
            Intrinsics.checkNotNullParameter(itemLabel, "<set-?>");
            this.itemLabel = itemLabel;
        }

        public final void setProperties(ArrayList properties) {
            Intrinsics.checkNotNullParameter(properties, "<set-?>");
            this.properties = properties;
        }

        /**
         * No check on count: zero, negative or any other int is stored as given.
         */
        public final void setCount(int count) {
            this.count = count;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Trace identifier and status strings, an attribute map, a payload string, a flag and a level;
     * the map is the only reference field the constructor leaves null.
     */
    public static final class TraceInfo {
        private String traceId;

        private String traceName;
        private String traceTag;
        private String traceType;

        private String traceStatus;
        /**
         * Untyped HashMap that stays null until setAttributes is called, so readers of
         * getAttributes have to handle null.
         */
        private HashMap attributes;

        private String customPayload;


        /**
         * flagged and level start at false and 0, since the constructor does not set them.
         */
        private boolean flagged;

        private int level;

        public final String getTraceId() {
            return this.traceId;
        }

        public final String getTraceName() {
            return this.traceName;
        }

        public final String getTraceTag() {
            return this.traceTag;
        }

        public final String getTraceType() {
            return this.traceType;
        }

        public final String getTraceStatus() {
            return this.traceStatus;
        }

        public final HashMap getAttributes() {
            return this.attributes;
        }

        public final String getCustomPayload() {
            return this.customPayload;
        }

        public final boolean isFlagged() {
            return this.flagged;
        }

        public final int getLevel() {
            return this.level;
        }

        public TraceInfo() {
            super();
            this.traceId = "";
            this.traceName = "";
            this.traceTag = "";
            this.traceType = "";
            this.traceStatus = "";
            this.customPayload = "";
        }

        public final void setTraceId(String traceId) {
            Intrinsics.checkNotNullParameter(traceId, "<set-?>");
            this.traceId = traceId;
        }

        public final void setTraceName(String traceName) {
            Intrinsics.checkNotNullParameter(traceName, "<set-?>");
            this.traceName = traceName;
        }

        public final void setTraceTag(String traceTag) {
            Intrinsics.checkNotNullParameter(traceTag, "<set-?>");
            this.traceTag = traceTag;
        }

        public final void setTraceType(String traceType) {
            Intrinsics.checkNotNullParameter(traceType, "<set-?>");
            this.traceType = traceType;
        }

        public final void setTraceStatus(String traceStatus) {
            Intrinsics.checkNotNullParameter(traceStatus, "<set-?>");
            this.traceStatus = traceStatus;
        }

        /**
         * Has no null check, so passing null puts attributes back to its starting null.
         */
        public final void setAttributes(HashMap attributes) {
            this.attributes = attributes;
        }

        public final void setCustomPayload(String customPayload) {
            Intrinsics.checkNotNullParameter(customPayload, "<set-?>");
            this.customPayload = customPayload;
        }

        public final void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        public final void setLevel(int level) {
            this.level = level;
        }
    }

    /**
     * A named configuration whose main value is an EventItem, plus an untyped entries list; the
     * constructor gives all three fields non-null values.
     */
    public static final class ConfigBlock {
        private String configName;

        private EventItem config;

        private ArrayList entries;

        public final String getConfigName() {
            return this.configName;
        }

        public final EventItem getConfig() {
            return this.config;
        }

        public ConfigBlock() {
            super();
            this.configName = "";
            // ConfigBlock owns its EventItem, created empty here and replaceable through
            // setConfig.
            this.config = new EventItem();
            this.entries = new ArrayList();
        }

        public final void setConfigName(String configName) {
            Intrinsics.checkNotNullParameter(configName, "<set-?>");
            this.configName = configName;
        }

        public final void setConfig(EventItem config) {
            Intrinsics.checkNotNullParameter(config, "<set-?>");
            this.config = config;
        }

        public final void setEntries(ArrayList entries) {
            Intrinsics.checkNotNullParameter(entries, "<set-?>");
            this.entries = entries;
        }
    }

    /**
     * Four device description strings, all starting empty and all guarded by setters that reject
     * null.
     */
    public static final class DeviceDetails {
        private String model;

        private String manufacturer;

        private String osVersion;

        private String locale;

        public final String getModel() {
            return this.model;
        }

        public final String getManufacturer() {
            return this.manufacturer;
        }

        public final String getOsVersion() {
            return this.osVersion;
        }

        public final String getLocale() {
            return this.locale;
        }

        public DeviceDetails() {
            super();
            this.model = "";
            this.manufacturer = "";
            this.osVersion = "";
            this.locale = "";
        }

        public final void setModel(String model) {
            Intrinsics.checkNotNullParameter(model, "<set-?>");
            this.model = model;
        }

        public final void setManufacturer(String manufacturer) {
            Intrinsics.checkNotNullParameter(manufacturer, "<set-?>");
            this.manufacturer = manufacturer;
        }

        public final void setOsVersion(String osVersion) {
            Intrinsics.checkNotNullParameter(osVersion, "<set-?>");
            this.osVersion = osVersion;
        }

        public final void setLocale(String locale) {
            Intrinsics.checkNotNullParameter(locale, "<set-?>");
            this.locale = locale;
        }
    }

    /**
     * A single string pair; both parts start empty and neither setter accepts null.
     */
    public static final class KeyValue {
        private String key;

        private String value;

        public final String getKey() {
            return this.key;
        }

        public final String getValue() {
            return this.value;
        }

        public KeyValue() {
            super();
            this.key = "";
            this.value = "";
        }

        public final void setKey(String key) {
            Intrinsics.checkNotNullParameter(key, "<set-?>");
            this.key = key;
        }

        public final void setValue(String value) {
            Intrinsics.checkNotNullParameter(value, "<set-?>");
            this.value = value;
        }
    }

    /**
     * Holds two untyped lists, events and pendingEvents, each created empty in the constructor and
     * replaceable as a whole through its setter; nothing here moves items between them.
     */
    public static final class EventQueue {

        private ArrayList events;

        public final ArrayList getEvents() {
            return this.events;
        }

        private ArrayList pendingEvents;

        public final ArrayList getPendingEvents() {
            return this.pendingEvents;
        }

        public EventQueue() {
            super();
            this.events = new ArrayList();
            this.pendingEvents = new ArrayList();
        }

        /**
         * Swaps in the caller's list object without copying it; null is rejected, so getEvents
         * cannot return null.
         */
        public final void setEvents(ArrayList events) {
            Intrinsics.checkNotNullParameter(events, "<set-?>");
            this.events = events;
        }

        public final void setPendingEvents(ArrayList pendingEvents) {
            Intrinsics.checkNotNullParameter(pendingEvents, "<set-?>");
            this.pendingEvents = pendingEvents;
        }
    }
}
