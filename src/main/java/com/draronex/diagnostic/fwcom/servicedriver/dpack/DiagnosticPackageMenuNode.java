/*
 * Models the diagnostic package menu as a tree: folder nodes mirror the segments of
 * slash-separated install paths, and app nodes carry a DiagnosticPackageInfo. upsertNode builds
 * the tree by letting upsertFolderNode walk or create one folder per path segment, linking each
 * new node to its parent and matching existing children by stored path; the last node is then
 * turned into an app node. Lookups run depth-first by package id in findDiagnosticPackage, or
 * segment by segment on displayed text from a root whose text is "/" in findNodeFromRoot. Trees
 * are written out as full JSON through fastjson or as a hand-built short JSON-like string.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import R.StringHelper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 诊断功能包菜单项
 */
public class DiagnosticPackageMenuNode implements Serializable {

    /**
     * A new node's type field defaults to 0, so it counts as a folder until setType says
     * otherwise.
     */
    public static final byte NODE_FOLDER = 0;
    public static final byte NODE_APP = 1;

    /** 子节点 */
    private ArrayList<DiagnosticPackageMenuNode> children;
    /** 功能树为APP节点时，此数据只有在节点为应用节点时，才有数据 */
    private DiagnosticPackageInfo packageInfo;
    /** 所属父节点 */
    private DiagnosticPackageMenuNode parent;
    /** 当前节点的完整路径，统一由/拼接 */
    private String path;
    /**
     * Carried through JSON and printed by toShortString, as is upgc; nothing in this class reads
     * either otherwise.
     */
    private int rts;
    /** 当前节点显示的文本 */
    private String text;
    /** {@link #NODE_APP} 表示 APP 节点 {@link #NODE_FOLDER} 表示文件夹节点 */
    private byte type;
    private int upgc;
    /**
     * Left out of toShortString output and set only through its setter.
     */
    private boolean hasVirtualPackages;

    /**
     * 搜索迭代查找诊断功能包，如果找到并且能匹配，返回包信息
     */
    public static DiagnosticPackageInfo findDiagnosticPackage(DiagnosticPackageMenuNode node, String packageId) {
        // Searches depth-first in pre-order, so a node's own package is tested before its children
        // and the first match in child order wins. Ids compare without case, and an id equal to
        // the application id plus "PRG" also matches. For application id "Abc", both "abc" and
        // "ABCprg" return this node's info.
        if (TextUtils.isEmpty(packageId) || node == null) {
            return null;
        }
        if (node.packageInfo != null && node.packageInfo.getApplicationId() != null) {
            if (node.packageInfo.getApplicationId().toLowerCase(Locale.ENGLISH).equals(packageId.toLowerCase(Locale.ENGLISH)) ||
                    (node.packageInfo.getApplicationId() + "PRG").toLowerCase(Locale.ENGLISH).equals(packageId.toLowerCase(Locale.ENGLISH))) {
                return node.packageInfo;
            }
        }
        // A node without children ends this branch; null comes back from the loop below only after
        // every child subtree has been tried.
        if (node.getChildren() == null || node.getChildren().size() == 0) {
            return null;
        } else {
            DiagnosticPackageInfo packageInfo;
            for (final DiagnosticPackageMenuNode child : node.getChildren()) {
                packageInfo = findDiagnosticPackage(child, packageId);
                if (packageInfo != null) {
                    return packageInfo;
                }
            }
        }
        return null;
    }

    /**
     * Returns the texts of the node's direct children in list order; a null node or one without
     * children yields an empty array, never null.
     */
    public static String[] getFirstLevelSubMenus(DiagnosticPackageMenuNode node) {
        if (node == null) {
            return new String[0];
        }
        if (node.getChildren() == null || node.getChildren().size() == 0) {
            return new String[0];
        }
        final String[] strings = new String[node.getChildren().size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = node.getChildren().get(i).getText();
        }
        return strings;
    }

    /**
     * 解析文本为JSON
     */
    public static DiagnosticPackageMenuNode parseJSON(String content) {
        return JSON.parseObject(content, DiagnosticPackageMenuNode.class);
    }

    /**
     * Called recursively through toShortString to print nested children. A null list prints as
     * null and an empty one as []. Null entries print as null, and commas go between items but not
     * after the last, so two nodes give [{...},{...}].
     */
    public static String toShortArrayString(List<DiagnosticPackageMenuNode> datas) {
        if (datas == null) {
            return "null";
        }
        if (datas.size() == 0) {
            return "[]";
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        int index = 0;
        for (final DiagnosticPackageMenuNode snapshot : datas) {
            if (snapshot == null) {
                builder.append("null");
            } else {
                builder.append(snapshot.toShortString());
            }
            if (index < datas.size() - 1) {
                builder.append(",");
            }
            index++;
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * 创建中间节点（文件夹节点）,如果已经存在，则直接返回存在的
     */
    public static DiagnosticPackageMenuNode upsertFolderNode(DiagnosticPackageMenuNode parent, String fullPaths) {
        if (fullPaths.endsWith("/")) {
            fullPaths = StringHelper.substringRange(1, 0, fullPaths);
        }
        // substring(1) drops the first character, which is taken to be the leading slash, so
        // "/A/B" splits into ["A","B"].
        final String[] paths = fullPaths.substring(1).split("/");
        String temp = "";
        DiagnosticPackageMenuNode node = parent;
        for (int i = 0; i < paths.length; i++) {
            // temp grows by one segment per level so it can be compared with the full path stored
            // on each existing child; children are matched here by path, not by text.
            temp = StringHelper.newBuilderTwo(temp, "/").append(paths[i]).toString();
            DiagnosticPackageMenuNode current = null;
            final ArrayList<DiagnosticPackageMenuNode> children = node.getChildren();
            if (children != null) {
                for (final DiagnosticPackageMenuNode testFolder : children) {
                    if (testFolder.getPath().equals(temp)) {
                        current = testFolder;
                        break;
                    }
                }
            }
            // A missing level is created as an empty folder whose text is just this segment and
            // whose parent link points back up; the parent's child list is created first if it was
            // null.
            if (current == null) {
                current = new DiagnosticPackageMenuNode();
                current.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                current.setType(NODE_FOLDER);
                current.setText(paths[i]);
                current.setPath(temp);
                current.setPackageInfo(null);
                current.setParent(node);
                if (children == null) {
                    node.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                }
                node.children.add(current);
                node = current;
            } else {
                node = current;
            }
        }
        // Returns the node for the last segment, whether found or created, so calling twice with
        // the same path adds no duplicate folders.
        return node;
    }

    /**
     * 创建或更新功能包应用节点
     */
    public static DiagnosticPackageMenuNode upsertNode(DiagnosticPackageMenuNode root, DiagnosticPackageInfo info) {
        // The deepest node of the install path becomes the app node. Repeating the call for the
        // same install path updates that same node, replacing its package info and shown text
        // while its stored path stays the install path.
        final DiagnosticPackageMenuNode target = upsertFolderNode(root, info.getInstallPath());
        if (target != null) {
            target.setPackageInfo(info);
            target.setText(info.getText());
            target.setType(NODE_APP);
        }
        return target;
    }

    public DiagnosticPackageMenuNode findNodeFromRoot(String vehicle) {
        return findNodeFromRoot(this, vehicle);
    }

    public ArrayList<DiagnosticPackageMenuNode> getChildren() {
        return children;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public DiagnosticPackageMenuNode getParent() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    public int getRts() {
        return rts;
    }

    public String getText() {
        return text;
    }

    /**
     * Same result as getFirstLevelSubMenus applied to this node.
     */
    public String[] getTopMenus() {
        if (this.children == null || this.children.size() == 0) {
            return new String[0];
        }
        final String[] strings = new String[this.children.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = this.children.get(i).getText();
        }
        return strings;
    }

    public byte getType() {
        return type;
    }

    public int getUpgc() {
        return upgc;
    }

    /**
     * Resolves the vehicle path starting at this node, which must have text "/", and lists the
     * texts of the children found there; a failed lookup gives an empty array.
     */
    public String[] getVehicleFirstLevelSubMenus(String vehicle) {
        final DiagnosticPackageMenuNode node = findNodeFromRoot(vehicle);
        return getFirstLevelSubMenus(node);
    }

    public boolean isHasVirtualPackages() {
        return hasVirtualPackages;
    }

    /**
     * Checks the path, whereas findNodeFromRoot checks the text for "/".
     */
    public boolean isRootNode() {
        return this.path.equals("/");
    }

    public void setChildren(ArrayList<DiagnosticPackageMenuNode> children) {
        this.children = children;
    }

    public void setHasVirtualPackages(boolean hasVirtualPackages) {
        this.hasVirtualPackages = hasVirtualPackages;
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public void setParent(DiagnosticPackageMenuNode parent) {
        this.parent = parent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRts(int rts) {
        this.rts = rts;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setUpgc(int upgc) {
        this.upgc = upgc;
    }

    /**
     * 导出JSON
     */
    public String toJSON() {
        // Serializes this node together with its whole subtree through fastjson.
        return JSON.toJSONString(this);
    }

    /**
     * Children recurse through toShortArrayString, while hasVirtualPackages and the parent link
     * are left out, so the output never climbs back up the tree.
     */
    public String toShortString() {
        final String packageInfoText = this.packageInfo == null ? "null" : this.packageInfo.toShortString();
        final String childrenText = toShortArrayString(this.children);
        return "{\"text\":\"" + text + "\",\"path\":\"" + path + "\",\"type\":" + type + ",\"packageInfo\":" + packageInfoText + ",\"children\":" + childrenText + ",\"rts\":" + rts + ",\"upgc\":" + upgc + "}";
    }

    /**
     * 从根树中，搜索匹配节点
     *
     * @param root     根树
     * @param vehicle 车系名称：从{@link #getText()} 获取
     */
    public static DiagnosticPackageMenuNode findNodeFromRoot(DiagnosticPackageMenuNode root, String vehicle) {
        // An empty vehicle returns the given node before the root check below, so any start node
        // comes back unchanged in that case.
        if (TextUtils.isEmpty(vehicle)) {
            return root;
        }
        // A leading slash is added so "A/B" and "/A/B" are handled the same.
        if (!vehicle.startsWith("/")) {
            vehicle = "/" + vehicle;
        }
        // Only a node whose text is "/" is accepted as the root; any other start node yields null.
        if (!root.getText().equals("/")) {
            return null;
        }
        if (vehicle.equals("/")) {
            return root;
        }
        String path = vehicle;
        if (path.endsWith("/")) {
            path = StringHelper.substringRange(1, 0, path);
        }
        final String[] paths = path.substring(1).split("/");
        DiagnosticPackageMenuNode node = root;
        // Each segment must equal the displayed text of a child, so an app node is found by its
        // package text, not by the last segment of its install path. For "A/B", the loop looks for
        // child "A" under the root, then child "B" under that; a missing child or an empty level
        // returns null.
        for (int i = 0; i < paths.length; i++) {
            DiagnosticPackageMenuNode current = null;
            final ArrayList<DiagnosticPackageMenuNode> children = node.getChildren();
            if (children == null || children.size() == 0) {
                return null;
            }
            for (final DiagnosticPackageMenuNode testFolder : children) {
                if (testFolder.getText().equals(paths[i])) {
                    current = testFolder;
                    break;
                }
            }
            if (current == null) {
                return null;
            }
            node = current;
        }
        return node;
    }

}
