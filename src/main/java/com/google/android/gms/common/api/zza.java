/*
 * Rebuilds one of thirty parcelable object kinds from a Parcel, with the kind fixed by the integer
 * given to the constructor, and also writes a GetServiceRequest into a Parcel in the layout that
 * the matching read branch expects. Most branches of createFromParcel share one loop: read an
 * object header that yields an end offset, then read tagged fields until that offset, switching on
 * the low 16 bits of each tag and skipping ids that have no case. Two branches read a bare strong
 * binder with no header. The DataHolder and GoogleSignInOptions branches do extra work once
 * reading ends, building lookup tables and a keyed map. newArray uses the same id-to-type pairing,
 * so arrays match the objects created.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.CursorWindow;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.cloudmessaging.CloudMessage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.BinderWrapper;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.internal.zax;
import com.google.android.gms.common.internal.zzaj;
import com.google.android.gms.common.internal.zzj;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;
import com.google.android.gms.common.server.converter.StringToIntConverter;
import com.google.android.gms.common.server.converter.zaa;
import com.google.android.gms.common.server.converter.zac;
import com.google.android.gms.common.zzd;
import com.google.android.gms.common.zzy;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared creator for several safe-parcelable types; the type is chosen by {@code $r8$classId}.
 */
public final class zza implements Parcelable.Creator<Object> {

    /**
     * Selects the type that both createFromParcel and newArray produce. It is final and set once,
     * so one instance always yields the same type. Values 0 to 28 each have their own branch; any
     * other value, negative ones included, falls to the default branch, which builds zac.
     */
    public final int $r8$classId;

    /**
     * Accepts any int without checking it. An id outside 0 to 28 is not rejected; it maps to the
     * zac branch in both switches.
     */
    public zza(int i) { $r8$classId = i; }

    /**
     * Writes a GetServiceRequest as a safe-parcelable object; a size of 4 marks a 32-bit field.
     */
    public static void zza(GetServiceRequest request, Parcel parcel, int flags) {
        // The int returned by this opening call is kept and passed to zzd.zzb at the end of the
        // method, so every field write must sit between the two calls. The constant argument is
        // passed through as it stands.
        int start = zzd.zza(parcel, 20293);
        // Field numbers here line up with the reader's case 21 branch: ids 1 to 8 and 10 to 15.
        // Renumbering on one side only would leave that field at its reader default, because the
        // reader sends ids it has no case for to skipUnknownField and keeps its initial value.
        zzd.zzc(parcel, 1, 4);
        // Each int field takes two steps, a header call carrying the field number and size and
        // then the raw value, and the two must stay together and in this order.
        parcel.writeInt(request.zzc_2);
        zzd.zzc(parcel, 2, 4);
        parcel.writeInt(request.zzd);
        zzd.zzc(parcel, 3, 4);
        parcel.writeInt(request.zze);
        // Strings, the binder, typed arrays, the bundle and the nested parcelable go through zzd
        // helpers that take the field number themselves, unlike the int fields above, which make a
        // separate header call before writing the value.
        zzd.writeString(parcel, 4, request.zzf);
        zzd.writeIBinder(parcel, 5, request.zzg);
        // flags is passed down to every nested typed-array and parcelable write, so whatever the
        // caller sets in it also reaches the nested objects.
        zzd.writeTypedArray(parcel, 6, request.zzh, flags);
        zzd.writeBundle(parcel, 7, request.zzi);
        zzd.writeParcelable(parcel, 8, request.zzj, flags);
        zzd.writeTypedArray(parcel, 10, request.zzk, flags);
        zzd.writeTypedArray(parcel, 11, request.zzl, flags);
        zzd.zzc(parcel, 12, 4);
        // Booleans are stored as the ints 1 and 0 under a 4-byte header; the reader's branch reads
        // ids 12 and 14 back with readBoolean.
        parcel.writeInt(request.zzm ? 1 : 0);
        zzd.zzc(parcel, 13, 4);
        parcel.writeInt(request.zzn);
        zzd.zzc(parcel, 14, 4);
        parcel.writeInt(request.zzo ? 1 : 0);
        zzd.writeString(parcel, 15, request.zzp);
        // Must run after every field write, since it receives the value saved from the opening
        // call at the top of the method.
        zzd.zzb(parcel, start);
    }

    /**
     * Switches once on $r8$classId and runs that type's reader on the parcel from its current
     * position. In the header-based branches each local starts at its Java default (0, false or
     * null) unless the branch sets another value, so a field missing from the parcel reaches the
     * constructor at that default.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch ($r8$classId) {
            case 0: {
                // The returned int is used as the end of the object, an absolute parcel position
                // rather than a length, since the loop compares it with dataPosition.
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int i = 0;
                String str = null;
                // Runs until the position reaches the end offset. An object that holds no fields
                // skips the loop entirely, and Scope is built from 0 and null.
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    // Casting the tag to char keeps only its low 16 bits as the field id; a tag of
                    // 0x00080002 gives id 2. The whole tag, not just the id, is passed to each zzy
                    // reader, which needs it to read the field's value.
                    switch ((char) readInt) {
                        case 1:
                            // If the same id appears twice, the later value replaces the earlier
                            // one, because each case just reassigns its local. This holds in every
                            // branch below.
                            i = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            str = zzy.createString(parcel, readInt);
                            break;
                        default:
                            // An id with no case goes to skipUnknownField and the loop continues,
                            // so a parcel carrying extra field ids still decodes and the extra
                            // values are dropped.
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                // Called with the same end offset after the loop stops and before the object is
                // built, so any error it raises comes before construction.
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Scope receives the id-1 int first and the id-2 string second, matching id order.
                return new Scope(i, str);
            }
            // Ids 1 and 2 are ints and id 3 is a Bundle; a parcel without id 3 gives the
            // constructor a null bundle, not an empty one.
            case 1: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                Bundle bundle = null;
                int field1 = 0;
                int field2 = 0;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.readInt(parcel, readInt);
                            break;
                        case 3:
                            bundle = zzy.createBundle(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Arguments follow id order, the two ints first and the bundle last.
                return new GoogleSignInOptionsExtensionParcelable(field1, field2, bundle);
            }
            // Case labels written as char escapes stand for small ints: '\b' is 8, '\t' is 9, '\n'
            // is 10 and '\f' is 12. Id 8 is the only long in this object; the other ids are an
            // int, strings, a Uri and a Scope list.
            case 2: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                long field8 = 0;
                int field1 = 0;
                String field2 = null;
                String field3 = null;
                String field4 = null;
                String field5 = null;
                Uri uri = null;
                String field7 = null;
                String field9 = null;
                ArrayList<Scope> scopes = null;
                String field11 = null;
                String field12 = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.createString(parcel, readInt);
                            break;
                        case 3:
                            field3 = zzy.createString(parcel, readInt);
                            break;
                        case 4:
                            field4 = zzy.createString(parcel, readInt);
                            break;
                        case 5:
                            field5 = zzy.createString(parcel, readInt);
                            break;
                        case 6:
                            // The Uri is read through Uri.CREATOR, so its own encoding decides how
                            // many bytes it takes inside this field.
                            uri = (Uri) zzy.createParcelable(parcel, readInt, Uri.CREATOR);
                            break;
                        case 7:
                            field7 = zzy.createString(parcel, readInt);
                            break;
                        case '\b':
                            field8 = zzy.readLong(parcel, readInt);
                            break;
                        case '\t':
                            field9 = zzy.createString(parcel, readInt);
                            break;
                        case '\n':
                            // Id 10 is read as a typed list built with Scope.CREATOR; it stays
                            // null when absent.
                            scopes = zzy.createTypedList(parcel, readInt, Scope.CREATOR);
                            break;
                        case 11:
                            field11 = zzy.createString(parcel, readInt);
                            break;
                        case '\f':
                            field12 = zzy.createString(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Constructor order follows ids 1 to 12, so field8, the long, sits in the eighth
                // position and the Scope list in the tenth.
                return new GoogleSignInAccount(field1, field2, field3, field4, field5, uri, field7, field8, field9, scopes, field11, field12);
            }
            // Ids 4 to 6 are booleans defaulting to false. Id 9 is a list of extension objects
            // that is turned into a map once reading ends, and that map, not the list, reaches the
            // constructor.
            case 3: {
                HashMap hashMap;
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                ArrayList<Scope> scopes = null;
                Account account = null;
                boolean field4 = false;
                boolean field5 = false;
                boolean field6 = false;
                String field7 = null;
                String field8 = null;
                ArrayList<GoogleSignInOptionsExtensionParcelable> extensions = null;
                String field10 = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            // The scope list at id 2 and the account at id 3 both stay null when
                            // absent.
                            scopes = zzy.createTypedList(parcel, readInt, Scope.CREATOR);
                            break;
                        case 3:
                            account = (Account) zzy.createParcelable(parcel, readInt, Account.CREATOR);
                            break;
                        case 4:
                            field4 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 5:
                            field5 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 6:
                            field6 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 7:
                            field7 = zzy.createString(parcel, readInt);
                            break;
                        case '\b':
                            field8 = zzy.createString(parcel, readInt);
                            break;
                        case '\t':
                            // Each element is decoded with the extension type's CREATOR, the same
                            // kind that branch 1 builds.
                            extensions = zzy.createTypedList(parcel, readInt,
                                    GoogleSignInOptionsExtensionParcelable.CREATOR);
                            break;
                        case '\n':
                            field10 = zzy.createString(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // The map is created even when id 9 is absent, so the constructor always gets a
                // non-null map, empty in that case.
                HashMap newMap = new HashMap();
                if (extensions != null) {
                    ArrayList<GoogleSignInOptionsExtensionParcelable> extensionList = extensions;
                    hashMap = newMap;
                    // Extensions are keyed by their zab value.
                    for (GoogleSignInOptionsExtensionParcelable googleSignInOptionsExtensionParcelable : extensionList) {
                        // Keys come from each element's zab int. Two elements with the same zab
                        // keep only the later one, since HashMap.put replaces the old value. For
                        // elements whose zab values are 1, 3 and 1, the map ends with two entries
                        // and key 1 points to the third element.
                        hashMap.put(Integer.valueOf(googleSignInOptionsExtensionParcelable.zab),
                                googleSignInOptionsExtensionParcelable);
                    }
                } else {
                    hashMap = newMap;
                }
                // The map takes the place of id 9 in the argument order, between the id-8 string
                // and the id-10 string.
                return new GoogleSignInOptions(field1, scopes, account, field4, field5, field6, field7, field8, hashMap, field10);
            }
            // Holds a single Intent under id 1; without it the constructor gets null.
            case 4: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                Intent intent = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            intent = (Intent) zzy.createParcelable(parcel, readInt, Intent.CREATOR);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new CloudMessage(intent);
            }
            case 5:
                // No header or field loop here: the branch reads one strong binder at the current
                // position and passes it straight to the cloudmessaging zzd constructor, so the
                // parcel must hold exactly that binder where reading starts.
                return new com.google.android.gms.cloudmessaging.zzd(parcel.readStrongBinder());
            // Ids 1 to 4 are an int, a string, a PendingIntent and a ConnectionResult, plus an int
            // at id 1000.
            case 6: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                int field1000 = 0;
                String field2 = null;
                PendingIntent pendingIntent = null;
                ConnectionResult connectionResult = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.createString(parcel, readInt);
                            break;
                        case 3:
                            // Nested parcelables are read through their own CREATOR, which
                            // consumes the bytes inside this field.
                            pendingIntent = (PendingIntent) zzy.createParcelable(parcel, readInt, PendingIntent.CREATOR);
                            break;
                        case 4:
                            connectionResult = (ConnectionResult) zzy.createParcelable(parcel, readInt, ConnectionResult.CREATOR);
                            break;
                        // Id 1000 sits apart from the low ids but still fits the 16-bit id, since
                        // the char cast keeps values up to 65535.
                        case 1000:
                            field1000 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // The id-1000 int goes first in the constructor, ahead of the id-1 int, so
                // argument order does not follow id order here.
                return new Status(field1000, field1, field2, pendingIntent, connectionResult);
            }
            // Ids 1 and 3 are ints defaulting to 0; id 2 is a ParcelFileDescriptor read through
            // its CREATOR and left null when absent.
            case 7: {
                int field1 = 0;
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field3 = 0;
                ParcelFileDescriptor parcelFileDescriptor = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            parcelFileDescriptor = (ParcelFileDescriptor) zzy.createParcelable(parcel, readInt, ParcelFileDescriptor.CREATOR);
                            break;
                        case 3:
                            field3 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Arguments follow id order: the id-1 int, the descriptor, the id-3 int.
                return new BitmapTeleporter(field1, parcelFileDescriptor, field3);
            }
            // Reads names at id 1, cursor windows at id 2, an int at id 3, a bundle at id 4 and an
            // int at id 1000, then fills two lookup tables on the built object.
            case 8: {
                String[] names = null;
                int field3 = 0;
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                Bundle bundle = null;
                CursorWindow[] windows = null;
                int field1000 = 0;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            // The field size is read first and the start of its data saved, so the
                            // array can be read with Parcel's own method and the position then set
                            // explicitly.
                            int readSize = zzy.readSize(parcel, readInt);
                            int dataPosition = parcel.dataPosition();
                            // A size of 0 means no array was written; names stays null and nothing
                            // more is read for this field.
                            if (readSize == 0) {
                                names = null;
                                break;
                            } else {
                                names = parcel.createStringArray();
                                // Jumping to start plus size leaves the parcel just past this
                                // field, however many bytes createStringArray took. For a 40-byte
                                // field whose data starts at 100, the loop resumes at 140.
                                parcel.setDataPosition(readSize + dataPosition);
                                break;
                            }
                        case 2:
                            // Windows are decoded as a typed array with CursorWindow.CREATOR and
                            // stay null when absent.
                            windows = (CursorWindow[]) zzy.createTypedArray(parcel, readInt, CursorWindow.CREATOR);
                            break;
                        case 3:
                            field3 = zzy.readInt(parcel, readInt);
                            break;
                        case 4:
                            bundle = zzy.createBundle(parcel, readInt);
                            break;
                        case 1000:
                            field1000 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // The constructor gets the id-1000 int first, then names, windows, the id-3 int
                // and the bundle; the tables below are then set on the returned object.
                DataHolder dataHolder = new DataHolder(field1000, names, windows, field3, bundle);
                // Map each name to its index.
                dataHolder.zab = new Bundle();
                // Each string in zag is stored in zab with its array position, so a name turns
                // into an index. A string listed twice ends with the later position, because
                // Bundle.putInt replaces. With zag holding "a" and "b", zab maps a to 0 and b to
                // 1.
                for (int index = 0; index < dataHolder.zag.length; index++) {
                    dataHolder.zab.putInt(dataHolder.zag[index], index);
                }
                // Record the running row offset for each window.
                dataHolder.zac = new int[dataHolder.zah.length];
                // zac gets one slot per window in zah, holding the overall row number at which
                // that window's rows begin; rowStart carries the running total across windows.
                int rowStart = 0;
                for (int windowIndex = 0; windowIndex < dataHolder.zah.length; windowIndex++) {
                    dataHolder.zac[windowIndex] = rowStart;
                    int startPosition = dataHolder.zah[windowIndex].getStartPosition();
                    // Adds the window's row count minus the rows it shares with what is already
                    // counted, that is rowStart minus its start position. Windows starting at 0
                    // with 10 rows and at 10 with 5 rows give offsets 0 and 10 and a total of 15;
                    // if the second starts at 8 instead, 2 rows overlap, its offset stays 10 and
                    // the total is 13.
                    rowStart += dataHolder.zah[windowIndex].getNumRows() - (rowStart - startPosition);
                }
                // The same object built above is returned, with both tables now set.
                return dataHolder;
            }
            // Ids 1, 3 and 4 are ints and id 2 is a Uri; the constructor takes them in id order.
            case 9: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                int field3 = 0;
                Uri uri = null;
                int field4 = 0;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            uri = (Uri) zzy.createParcelable(parcel, readInt, Uri.CREATOR);
                            break;
                        case 3:
                            field3 = zzy.readInt(parcel, readInt);
                            break;
                        case 4:
                            field4 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new WebImage(field1, uri, field3, field4);
            }
            // An int at id 1 and a string at id 2, both passed in id order.
            case 10: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                String field2 = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.createString(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new ClientIdentity(field1, field2);
            }
            // Id 2 is a list of MethodInvocation decoded with its CREATOR, the type that branch 12
            // builds; it stays null when absent.
            case 11: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                ArrayList<MethodInvocation> list = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            list = zzy.createTypedList(parcel, readInt, MethodInvocation.CREATOR);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new TelemetryData(field1, list);
            }
            // The '\f' label is 12. This object has three ints, two longs, two strings and two
            // more ints, at ids 1 to 9.
            case '\f': {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                int field2 = 0;
                int field3 = 0;
                long field4 = 0;
                long field5 = 0;
                String field6 = null;
                String field7 = null;
                int field8 = 0;
                // field9 starts at -1, not 0, so a parcel lacking id 9 gives MethodInvocation -1
                // there; the other fields here default to 0 or null.
                int field9 = -1;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.readInt(parcel, readInt);
                            break;
                        case 3:
                            field3 = zzy.readInt(parcel, readInt);
                            break;
                        case 4:
                            field4 = zzy.readLong(parcel, readInt);
                            break;
                        case 5:
                            field5 = zzy.readLong(parcel, readInt);
                            break;
                        case 6:
                            field6 = zzy.createString(parcel, readInt);
                            break;
                        case 7:
                            field7 = zzy.createString(parcel, readInt);
                            break;
                        case '\b':
                            field8 = zzy.readInt(parcel, readInt);
                            break;
                        case '\t':
                            field9 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Arguments follow id order 1 to 9.
                return new MethodInvocation(field1, field2, field3, field4, field5, field6, field7, field8, field9);
            }
            // The '\r' label is 13. Ids 1 and 3 are ints, id 2 an Account and id 4 a nested
            // GoogleSignInAccount.
            case '\r': {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                GoogleSignInAccount googleSignInAccount = null;
                int field1 = 0;
                Account account = null;
                int field3 = 0;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            account = (Account) zzy.createParcelable(parcel, readInt, Account.CREATOR);
                            break;
                        case 3:
                            field3 = zzy.readInt(parcel, readInt);
                            break;
                        case 4:
                            // The nested account is decoded by GoogleSignInAccount.CREATOR, the
                            // type that branch 2 builds.
                            googleSignInAccount = (GoogleSignInAccount) zzy.createParcelable(parcel, readInt, GoogleSignInAccount.CREATOR);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // The constructor takes ids 1, 2, 3, 4 in order, though the locals are declared in
                // a different order.
                return new zat(field1, account, field3, googleSignInAccount);
            }
            // Id 2 is a raw IBinder read through readIBinder rather than a parcelable; ids 4 and 5
            // are booleans and id 3 a ConnectionResult.
            case 14: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                boolean field5 = false;
                ConnectionResult connectionResult = null;
                boolean field4 = false;
                IBinder binder = null;
                int field1 = 0;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            binder = zzy.readIBinder(parcel, readInt);
                            break;
                        case 3:
                            connectionResult = (ConnectionResult) zzy.createParcelable(parcel, readInt, ConnectionResult.CREATOR);
                            break;
                        case 4:
                            field4 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 5:
                            field5 = zzy.readBoolean(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Arguments follow id order 1 to 5.
                return new zav(field1, binder, connectionResult, field4, field5);
            }
            // Three ints at ids 1 to 3 and a Scope array at id 4 that stays null when absent.
            case 15: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                int field2 = 0;
                int field3 = 0;
                Scope[] scopes = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.readInt(parcel, readInt);
                            break;
                        case 3:
                            field3 = zzy.readInt(parcel, readInt);
                            break;
                        case 4:
                            scopes = (Scope[]) zzy.createTypedArray(parcel, readInt, Scope.CREATOR);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Arguments follow id order.
                return new zax(field1, field2, field3, scopes);
            }
            // Booleans at ids 2 and 3 sit between ints at ids 1, 4 and 5; the constructor follows
            // id order.
            case 16: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                int field4 = 0;
                int field5 = 0;
                boolean field2 = false;
                boolean field3 = false;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 3:
                            field3 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 4:
                            field4 = zzy.readInt(parcel, readInt);
                            break;
                        case 5:
                            field5 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new RootTelemetryConfiguration(field1, field2, field3, field4, field5);
            }
            // Holds only an int at id 1; any other id is skipped.
            case 17: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new zzaj(field1);
            }
            case 18: {
                // Like branch 5, this reads one strong binder with no header, but builds the
                // object with the no-argument constructor and sets its zza field directly.
                BinderWrapper binderWrapper = new BinderWrapper();
                binderWrapper.zza = parcel.readStrongBinder();
                return binderWrapper;
            }
            // Ids 1 to 4 are a bundle, a Feature array, an int and a nested
            // ConnectionTelemetryConfiguration.
            case 19: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field3 = 0;
                Feature[] features = null;
                Bundle bundle = null;
                ConnectionTelemetryConfiguration connectionTelemetryConfiguration = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            bundle = zzy.createBundle(parcel, readInt);
                            break;
                        case 2:
                            features = (Feature[]) zzy.createTypedArray(parcel, readInt, Feature.CREATOR);
                            break;
                        case 3:
                            field3 = zzy.readInt(parcel, readInt);
                            break;
                        case 4:
                            connectionTelemetryConfiguration = (ConnectionTelemetryConfiguration) zzy.createParcelable(parcel, readInt, ConnectionTelemetryConfiguration.CREATOR);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // The values go onto a no-argument instance only after ensureAtEnd returns: id 1
                // to zza, id 2 to zzb, id 3 to zzc and id 4 to zzd_2.
                zzj result = new zzj();
                result.zza = bundle;
                result.zzb = features;
                result.zzc = field3;
                result.zzd_2 = connectionTelemetryConfiguration;
                return result;
            }
            // Id 1 nests a RootTelemetryConfiguration read through its CREATOR; ids 2 and 3 are
            // booleans, ids 4 and 6 int arrays defaulting to null, id 5 an int.
            case 20: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                boolean field3 = false;
                int field5 = 0;
                boolean field2 = false;
                int[] field6 = null;
                int[] field4 = null;
                RootTelemetryConfiguration rootTelemetryConfiguration = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            rootTelemetryConfiguration = (RootTelemetryConfiguration) zzy.createParcelable(parcel, readInt, RootTelemetryConfiguration.CREATOR);
                            break;
                        case 2:
                            field2 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 3:
                            field3 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 4:
                            field4 = zzy.createIntArray(parcel, readInt);
                            break;
                        case 5:
                            field5 = zzy.readInt(parcel, readInt);
                            break;
                        case 6:
                            field6 = zzy.createIntArray(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // The constructor takes ids 1 to 6 in order, so field4 and field6, both int
                // arrays, must not be swapped.
                return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, field2, field3, field4, field5, field6);
            }
            // Reads what the static zza method above writes; each id here has the same type there.
            case 21: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                int field2 = 0;
                int field3 = 0;
                String field4 = null;
                IBinder iBinder = null;
                // Unlike most branches, absent fields here fall back to non-null values: scopes to
                // GetServiceRequest.zza_2, the bundle to a new empty Bundle, and both feature
                // arrays to GetServiceRequest.zzb.
                Scope[] scopes = GetServiceRequest.zza_2;
                Bundle bundle = new Bundle();
                Feature[] field10 = GetServiceRequest.zzb;
                // field11 starts as the same array reference as field10's initial value, so when
                // neither id 10 nor id 11 is present both arguments are the one zzb array.
                Feature[] field11 = field10;
                Account account = null;
                String field15 = null;
                boolean field12 = false;
                int field13 = 0;
                boolean field14 = false;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.readInt(parcel, readInt);
                            break;
                        case 3:
                            field3 = zzy.readInt(parcel, readInt);
                            break;
                        case 4:
                            field4 = zzy.createString(parcel, readInt);
                            break;
                        case 5:
                            // The binder at id 5 comes from readIBinder and stays null when
                            // absent.
                            iBinder = zzy.readIBinder(parcel, readInt);
                            break;
                        case 6:
                            scopes = (Scope[]) zzy.createTypedArray(parcel, readInt, Scope.CREATOR);
                            break;
                        case 7:
                            bundle = zzy.createBundle(parcel, readInt);
                            break;
                        case 8:
                            account = (Account) zzy.createParcelable(parcel, readInt, Account.CREATOR);
                            break;
                        case 10:
                            field10 = (Feature[]) zzy.createTypedArray(parcel, readInt, Feature.CREATOR);
                            break;
                        case 11:
                            field11 = (Feature[]) zzy.createTypedArray(parcel, readInt, Feature.CREATOR);
                            break;
                        case '\f':
                            field12 = zzy.readBoolean(parcel, readInt);
                            break;
                        case '\r':
                            field13 = zzy.readInt(parcel, readInt);
                            break;
                        case 14:
                            field14 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 15:
                            field15 = zzy.createString(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Arguments follow id order, with the account at id 8 placed before the two
                // feature arrays and the id-15 string last.
                return new GetServiceRequest(field1, field2, field3, field4, iBinder, scopes, bundle, account, field10, field11, field12, field13, field14, field15);
            }
            // Id 1 is a Feature list, id 2 a boolean and ids 3 and 4 strings.
            case 22: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                boolean field2 = false;
                String field4 = null;
                ArrayList<Feature> features = null;
                String field3 = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    // Keeping the char id in c has the same effect as switching on the cast
                    // directly.
                    char c = (char) readInt;
                    switch (c) {
                        case 1:
                            features = zzy.createTypedList(parcel, readInt, Feature.CREATOR);
                            break;
                        case 2:
                            field2 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 3:
                            field3 = zzy.createString(parcel, readInt);
                            break;
                        case 4:
                            field4 = zzy.createString(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Arguments follow id order 1 to 4.
                return new ApiFeatureRequest(features, field2, field3, field4);
            }
            // A boolean at id 1 and an int at id 2, passed in id order.
            case 23: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                boolean field1 = false;
                int field2 = 0;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readBoolean(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new ModuleAvailabilityResponse(field1, field2);
            }
            // Holds a single PendingIntent at id 1; without it the constructor gets null.
            case 24: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            pendingIntent = (PendingIntent) zzy.createParcelable(parcel, readInt, PendingIntent.CREATOR);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new ModuleInstallIntentResponse(pendingIntent);
            }
            // An int at id 1 and a boolean at id 2, passed in id order.
            case 25: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                boolean field2 = false;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.readBoolean(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new ModuleInstallResponse(field1, field2);
            }
            case 26: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                // Ids 3 and 4 are boxed Long locals, so they stay null rather than 0 when absent
                // from the parcel.
                Long field3 = null;
                int field2 = 0;
                int field5 = 0;
                Long field4 = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.readInt(parcel, readInt);
                            break;
                        case 3:
                            field3 = zzy.readLongObject(parcel, readInt);
                            break;
                        case 4:
                            field4 = zzy.readLongObject(parcel, readInt);
                            break;
                        case 5:
                            field5 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Arguments go in id order 1 to 5.
                return new ModuleInstallStatusUpdate(field1, field2, field3, field4, field5);
            }
            // Id 2 nests a StringToIntConverter, the same type branch 28 builds, decoded by its
            // CREATOR.
            case 27: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                StringToIntConverter stringToIntConverter = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            stringToIntConverter = (StringToIntConverter) zzy.createParcelable(parcel, readInt, StringToIntConverter.CREATOR);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                return new zaa(field1, stringToIntConverter);
            }
            // Id 2 is a list of zac entries decoded with zac.CREATOR, the type the default branch
            // builds.
            case 28: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                int field1 = 0;
                ArrayList<zac> entries = null;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            entries = zzy.createTypedList(parcel, readInt, zac.CREATOR);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // The constructor takes the list first and the id-1 int second, the reverse of id
                // order.
                return new StringToIntConverter(entries, field1);
            }
            // Reached for every $r8$classId outside 0 to 28. Builds zac from ints at ids 1 and 3
            // and a string at id 2.
            default: {
                int validateObjectHeader = zzy.validateObjectHeader(parcel);
                String field2 = null;
                int field1 = 0;
                int field3 = 0;
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = zzy.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = zzy.createString(parcel, readInt);
                            break;
                        case 3:
                            field3 = zzy.readInt(parcel, readInt);
                            break;
                        default:
                            zzy.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                zzy.ensureAtEnd(parcel, validateObjectHeader);
                // Constructor order is id 1, id 3, then the id-2 string, not id order.
                return new zac(field1, field3, field2);
            }
        }
    }

    /**
     * Returns an array of the type createFromParcel builds for the same id, with every slot null.
     * The two switches pair up case by case, default included, so a new type must be added to both
     * at the same number.
     */
    @Override
    public final Object[] newArray(int size) {
        // size goes straight to the array allocation, so a negative size throws
        // NegativeArraySizeException; 0 gives an empty array.
        switch ($r8$classId) {
            case 0:
                return new Scope[size];
            case 1:
                return new GoogleSignInOptionsExtensionParcelable[size];
            case 2:
                return new GoogleSignInAccount[size];
            case 3:
                return new GoogleSignInOptions[size];
            case 4:
                return new CloudMessage[size];
            case 5:
                return new com.google.android.gms.cloudmessaging.zzd[size];
            case 6:
                return new Status[size];
            case 7:
                return new BitmapTeleporter[size];
            case 8:
                return new DataHolder[size];
            case 9:
                return new WebImage[size];
            case 10:
                return new ClientIdentity[size];
            case 11:
                return new TelemetryData[size];
            // Ids 12 and 13 here match the '\f' and '\r' labels in createFromParcel.
            case 12:
                return new MethodInvocation[size];
            case 13:
                return new zat[size];
            case 14:
                return new zav[size];
            case 15:
                return new zax[size];
            case 16:
                return new RootTelemetryConfiguration[size];
            case 17:
                return new zzaj[size];
            case 18:
                return new BinderWrapper[size];
            case 19:
                return new zzj[size];
            case 20:
                return new ConnectionTelemetryConfiguration[size];
            case 21:
                return new GetServiceRequest[size];
            case 22:
                return new ApiFeatureRequest[size];
            case 23:
                return new ModuleAvailabilityResponse[size];
            case 24:
                return new ModuleInstallIntentResponse[size];
            case 25:
                return new ModuleInstallResponse[size];
            case 26:
                return new ModuleInstallStatusUpdate[size];
            case 27:
                return new zaa[size];
            case 28:
                return new StringToIntConverter[size];
            // As in createFromParcel, every id outside 0 to 28 lands here and gets a zac array.
            default:
                return new zac[size];
        }
    }
}
