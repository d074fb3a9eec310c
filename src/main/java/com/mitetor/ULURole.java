/*
 * Holds a game role's values and turns them into the JSON that MITETORManager stores and reports.
 */
package com.mitetor;

import org.json.JSONException;
import org.json.JSONObject;

public class ULURole {
    private String roleName;
    /**
     * roleLevel and vipLevel have setters only; their values leave the object only through
     * toString.
     */
    private int roleLevel;
    private String serverId;
    private String serverName;
    private int vipLevel;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    /**
     * The role as JSON, the form in which it is stored and reported.
     */
    @Override
    public String toString() {
        try {
            // A null string field has its key left out, as JSONObject.put drops null values;
            // roleName "A", roleLevel 5 and nothing else set gives
            // {"roleName":"A","roleLevel":5,"vipLevel":0}.
            return new JSONObject().put("roleName", roleName).put("roleLevel", roleLevel).put("serverId", serverId)
                    .put("serverName", serverName).put("vipLevel", vipLevel).toString();
        } catch (JSONException e) {
            // Reached only if put rejects a value; the role then reads as an empty object.
            return "{}";
        }
    }
}
