/*
 * Groups a user's profile, settings and bound device list in one serializable holder with plain
 * accessors. The constructor sets none of the three, so each is null until its setter runs.
 * deepClone copies the whole object graph through Java serialization.
 */
package com.normezo.mdmedical.models;

import com.normezo.mdmedical.web.model.UserProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class User implements Serializable{
    private UserProfile mUserProfile;
    private UserSetting mUserSetting;
    private List<BindingDevice> mBindingDeviceList;

    public User() {
    }

    public List<BindingDevice> getBindingDeviceList() {
        return mBindingDeviceList;
    }

    public UserProfile getUserProfile() {
        return mUserProfile;
    }

    public UserSetting getUserSetting() {
        return mUserSetting;
    }
    public void setBindingDeviceList(List<BindingDevice> bindingDeviceList) {
        mBindingDeviceList = bindingDeviceList;
    }

    public void setUserProfile(UserProfile userProfile) {
        mUserProfile = userProfile;
    }

    public void setUserSetting(UserSetting userSetting) {
        mUserSetting = userSetting;
    }

    @Override
    public String toString() {
        return "User{" +
                "mUserProfile=" + mUserProfile +
                ", mUserSetting=" + mUserSetting +
                ", mBindingDeviceList=" + mBindingDeviceList +
                '}';
    }

    /**
     * Writes this object to an in-memory stream and reads it back, so the copy shares no
     * references with the original. A referenced object that is not Serializable makes writeObject
     * throw, and callers must cast the returned Object to User.
     */
    public Object deepClone() throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(this);
        ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
        ObjectInputStream in = new ObjectInputStream(bin);
        return in.readObject();
    }
}
