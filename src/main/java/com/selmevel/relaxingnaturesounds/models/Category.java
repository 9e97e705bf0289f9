/*
 * Value type for a category, filled through the no-arg constructor and setter, from a cursor row,
 * or from a Parcel, and passed between components as a Parcelable. The parcel constructor reads
 * the fields in the exact order writeToParcel writes them, with status as one byte. status starts
 * true and only unparcelling can change it.
 */
package com.selmevel.relaxingnaturesounds.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.selmevel.relaxingnaturesounds.database.DatabaseContract.CategoriesEntry;

/**
 * A marketplace category. Firestore fills it through the no-arg constructor; the local database
 * through the Cursor constructor.
 */
public class Category implements Parcelable {
    private String categoryId;
    private String created;
    private String description;
    private String name;
    private int position;
    private String updated;
    /**
     * The cursor and field constructors leave this true; only a parcel can bring false.
     */
    private boolean status = true;

    public Category() {
    }

    /**
     * categoryId stays null here until setCategoryId is called.
     */
    public Category(String created, String description, String name, int position, String updated) {
        this.created = created;
        this.description = description;
        this.name = name;
        this.position = position;
        this.updated = updated;
    }

    /**
     * Reads the row the cursor is positioned on, so the caller must move to a row first; status is
     * not a column and keeps its default.
     */
    public Category(Cursor cursor) {
        categoryId = cursor.getString(cursor.getColumnIndex(CategoriesEntry.categoryId));
        created = cursor.getString(cursor.getColumnIndex(CategoriesEntry.created));
        description = cursor.getString(cursor.getColumnIndex(CategoriesEntry.description));
        name = cursor.getString(cursor.getColumnIndex(CategoriesEntry.name));
        position = cursor.getInt(cursor.getColumnIndex(CategoriesEntry.position));
        updated = cursor.getString(cursor.getColumnIndex(CategoriesEntry.updated));
    }

    /**
     * Reads must match writeToParcel field for field; adding a field to one side without the other
     * shifts every later read.
     */
    protected Category(Parcel in) {
        categoryId = in.readString();
        created = in.readString();
        description = in.readString();
        name = in.readString();
        position = in.readInt();
        updated = in.readString();
        status = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(categoryId);
        dest.writeString(created);
        dest.writeString(description);
        dest.writeString(name);
        dest.writeInt(position);
        dest.writeString(updated);
        // Booleans travel as a byte: 1 for true, and any nonzero byte is read back as true.
        dest.writeByte((byte) (status ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no flags are returned.
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getUpdated() {
        return updated;
    }

    public boolean getStatus() {
        return status;
    }
}
