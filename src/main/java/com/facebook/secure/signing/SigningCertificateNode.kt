/*
 * Holds one encoded X.509 certificate with an optional link to the certificate that issued it,
 * parsing it lazily and checking validity by walking up the issuer links one node at a time. The
 * companion object adds package lookups that check the returned package info and pull out its
 * signatures, plus a family of writers that put values into a Parcel, each preceded by an int
 * header carrying a field id and a size. For variable-length values the size is not known in
 * advance, so the writer reserves it with a placeholder and patches it afterwards. Those writes
 * must therefore follow a fixed order: begin a header, write the body, then call
 * finishObjectHeader with the position that begin returned.
 */
package com.facebook.secure.signing

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import com.facebook.secure.signing.exceptions.MultipleSignaturesException
import com.facebook.secure.signing.exceptions.PackageInfoMissingException
import com.facebook.secure.signing.exceptions.PackageLookupException
import com.facebook.secure.signing.exceptions.PackageNameMismatchException
import com.facebook.secure.signing.exceptions.SigningInfoMissingException
import com.facebook.secure.signing.hash.CertificateHash
import com.facebook.secure.packagemanager.PackageInfoCompat
import com.facebook.secure.packagemanager.PackageManagerCompat
import com.facebook.secure.packagemanager.SigningInfoCompat
import java.io.ByteArrayInputStream
import java.security.GeneralSecurityException
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * An X.509 signing certificate with a link to the issuer of the certificate.
 */
class SigningCertificateNode {
    /**
     * Raw certificate bytes, kept as given; both parsing and the fingerprint are derived from
     * them.
     */
    private val encodedCertificate: ByteArray
    /**
     * Filled on the first getFingerprint call; stays null until then.
     */
    private var fingerprint: CertificateHash? = null
    /**
     * Filled on the first read of parsedCertificate so later checks reuse the same parsed object.
     */
    private var cachedCertificate: X509Certificate? = null
    /**
     * Next certificate up the chain; null marks this node as the root and ends validity recursion.
     */
    private val issuer: SigningCertificateNode?
    private val certificateType: String

    /**
     * Creates a node for the given encoded certificate.
     *
     * @param encodedCertificate an encoded X.509 certificate, the certificate will not be
     *                           parsed as the node is constructed
     */
    constructor(encodedCertificate: ByteArray) {
        this.encodedCertificate = encodedCertificate
        this.issuer = null
        certificateType = "X.509"
    }

    /**
     * Creates a node for the given encoded certificate and a link to its issuer.
     *
     * @param encodedCertificate an encoded X.509 certificate, the certificate will not be
     *                           parsed as the node is constructed
     * @param issuer the next certificate in the chain, null if this is the root of a chain
     */
    constructor(encodedCertificate: ByteArray, issuer: SigningCertificateNode?) {
        this.encodedCertificate = encodedCertificate
        this.issuer = issuer
        certificateType = "X.509"
    }

    /**
     * Parses encodedCertificate only on first access, then returns the cached result; a parse
     * failure throws CertificateException and leaves the cache empty, so the next access tries
     * again.
     */
    @get:Throws(CertificateException::class)
    private val parsedCertificate: X509Certificate?
        get() {
            if (cachedCertificate == null) {
                val cf = CertificateFactory.getInstance(certificateType)
                cachedCertificate = cf.generateCertificate(ByteArrayInputStream(encodedCertificate)) as X509Certificate
            }
            return cachedCertificate
        }

    /**
     * Triggers parsing on first use, so it can throw CertificateException; isChainValid uses the
     * issuer's key to verify this node.
     */
    @get:Throws(CertificateException::class)
    val publicKey: PublicKey?
        get() = parsedCertificate?.publicKey

    /**
     * checkValidity signals expired or not-yet-valid certificates with CertificateException
     * subclasses, and a parse failure throws the same type, so each of these cases yields false.
     */
    private val isWithinValidity: Boolean
        get() = try {
            parsedCertificate?.checkValidity()
            true
        } catch (e: CertificateException) {
            false
        }

    /**
     * Verifies this certificate against the issuer's public key, then recurses through
     * issuer.isValid, so every ancestor is checked for both period and signature; the root is
     * accepted without checking its own signature.
     */
    private val isChainValid: Boolean
        get() = try {
            if (issuer != null) {
                // Any verify failure, or an issuer parse error from publicKey, is a
                // GeneralSecurityException and is caught below as false.
                parsedCertificate?.verify(issuer.publicKey)
                issuer.isValid
            } else {
                true
            }
        } catch (e: GeneralSecurityException) {
            false
        }

    /**
     * Returns whether this node is within its validity period and has a valid signature to all
     * ancestor certificates.
     */
    val isValid: Boolean
        get() = isWithinValidity && isChainValid

    /**
     * Hashes the raw encoded bytes rather than the parsed certificate, so no parsing is needed; if
     * fromBytes returns null, the next call computes it again.
     */
    fun getFingerprint(): CertificateHash? {
        if (fingerprint == null) {
            fingerprint = CertificateHash.fromBytes(encodedCertificate)
        }
        return fingerprint
    }

    /**
     * Recurses through the issuer chain; each issuer catches its own parse error, so only a
     * failure on this node replaces the whole string with parsing_error.
     */
    override fun toString(): String {
        return try {
            val issuerString = issuer?.toString() ?: "null"
            "SigningCertificateNode{certificate=" + parsedCertificate + ", issuer=" + issuerString + "}"
        } catch (e: CertificateException) {
            "SigningCertificateNode{certificate=parsing_error}"
        }
    }

    companion object {
        /**
         * Writes a header with a fixed id and the long-form size marker, and returns the position
         * just after it, to be passed later to finishObjectHeader.
         */
        @JvmStatic
        fun beginObjectHeader(parcel: Parcel): Int {
            writeHeader(parcel, 20293, 0xFFFF)
            return parcel.dataPosition()
        }

        /**
         * Maps a missing package to PackageLookupException and wraps any other runtime failure in
         * SecurityException. The result must be non-null and report the same package name that was
         * requested.
         */
        @JvmStatic
        fun getVerifiedPackageInfo(context: Context, packageName: String): PackageInfoCompat {
            val packageInfo: PackageInfoCompat? = try {
                PackageManagerCompat.getPackageInfo(
                        context, packageName, PackageManager.GET_SIGNATURES)
            } catch (e: PackageManager.NameNotFoundException) {
                throw PackageLookupException(packageName + " not found by PackageManager.", e)
            } catch (e: RuntimeException) {
                throw SecurityException(e)
            }
            if (packageInfo == null) {
                throw PackageInfoMissingException(packageName)
            }
            if (packageName != packageInfo.packageName) {
                throw PackageNameMismatchException(packageName, packageInfo.packageName)
            }
            return packageInfo
        }

        /**
         * Throws when no signing info is present; otherwise returns the signatures list unchanged,
         * which may be empty.
         */
        @JvmStatic
        fun getSignatures(packageInfo: PackageInfoCompat): List<Signature?> {
            val signingInfoCompat: SigningInfoCompat? = packageInfo.getSigningInfoCompat()
            if (signingInfoCompat == null) {
                throw SigningInfoMissingException(packageInfo.packageName)
            }
            // Below Android P a package with more than one signature is rejected; from P on, the
            // whole list is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                    && signingInfoCompat.signatures.size > 1) {
                throw MultipleSignaturesException(packageInfo.packageName)
            }
            return signingInfoCompat.signatures
        }

        /**
         * header is the position right after the size int. The body length is written over that
         * int, then the position is restored. Example: header 8 and position now 20 give delta 12,
         * so 12 is written at 4 and the position returns to 20.
         */
        @JvmStatic
        fun finishObjectHeader(parcel: Parcel, header: Int) {
            val delta = parcel.dataPosition() - header
            // Size is written at [header-4]
            parcel.setDataPosition(header - 4).also { parcel.writeInt(delta) }
            // Restore position
            parcel.setDataPosition(header + delta)
        }

        /**
         * Ids are combined by bitwise or, so only the low 16 bits of id stay separate from the
         * size bits.
         */
        private fun writeHeader(parcel: Parcel, id: Int, size: Int) {
            if (size >= 0xFFFF) {
                // Long form: -0x10000 sets all upper 16 bits, and the real size follows as a
                // second int; beginNestedHeader passes 0xFFFF here to reserve that second int as a
                // placeholder.
                parcel.writeInt(id or -0x10000)
                parcel.writeInt(size)
            } else {
                // Short form packs the size into the upper 16 bits. Example: id 3 with size 4
                // gives 0x00040003.
                parcel.writeInt(id or (size shl 16))
            }
        }

        /**
         * Writes a Bundle.
         */
        @JvmStatic
        fun writeBundle(
                parcel: Parcel, id: Int, value: Bundle?, parcelNull: Boolean) {
            // With parcelNull set, a null value is written as a header of size 0; otherwise
            // nothing is written and the field is absent. The same rule applies to every writer
            // that takes parcelNull.
            if (value == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            // Returns the position after the placeholder size, which finishObjectHeader needs to
            // compute and patch the body length.
            val header = beginNestedHeader(parcel, id)
            parcel.writeBundle(value)
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes an IBinder.
         */
        @JvmStatic
        fun writeBinder(
                parcel: Parcel, id: Int, value: IBinder?, parcelNull: Boolean) {
            if (value == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            parcel.writeStrongBinder(value)
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes a Parcelable.
         */
        @JvmStatic
        fun writeParcelable(
                parcel: Parcel,
                id: Int,
                value: Parcelable?,
                flags: Int,
                parcelNull: Boolean) {
            if (value == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            value.writeToParcel(parcel, flags)
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes a Boolean.
         */
        @JvmStatic
        fun writeBoolean(
                parcel: Parcel, id: Int, value: Boolean?) {
            // This writer and the other fixed-width ones below have no parcelNull flag, so a null
            // value always leaves the field out. Their sizes of 4 or 8 fit the single-int short
            // header.
            if (value == null) {
                return
            }
            writeHeader(parcel, id, 4)
            parcel.writeInt(if (value) 1 else 0)
        }

        /**
         * Writes a Double.
         */
        @JvmStatic
        fun writeDouble(
                parcel: Parcel, id: Int, value: Double?) {
            if (value == null) {
                return
            }
            writeHeader(parcel, id, 8)
            parcel.writeDouble(value)
        }

        /**
         * Writes a Float.
         */
        @JvmStatic
        fun writeFloat(
                parcel: Parcel, id: Int, value: Float?) {
            if (value == null) {
                return
            }
            writeHeader(parcel, id, 4)
            parcel.writeFloat(value)
        }

        /**
         * Writes a Integer.
         */
        @JvmStatic
        fun writeInteger(
                parcel: Parcel, id: Int, value: Int?) {
            if (value == null) {
                return
            }
            writeHeader(parcel, id, 4)
            parcel.writeInt(value)
        }

        /**
         * Writes a Long.
         */
        @JvmStatic
        fun writeLong(
                parcel: Parcel, id: Int, value: Long?) {
            if (value == null) {
                return
            }
            writeHeader(parcel, id, 8)
            parcel.writeLong(value)
        }

        /**
         * Writes a String.
         */
        @JvmStatic
        fun writeString(
                parcel: Parcel, id: Int, value: String?, parcelNull: Boolean) {
            if (value == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            parcel.writeString(value)
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes a list of Parcelables.
         */
        @JvmStatic
        fun <T : Parcelable?> writeParcelableList(
                parcel: Parcel,
                id: Int,
                list: List<T>?,
                flags: Int,
                parcelNull: Boolean) {
            if (list == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            // Body layout: item count, then for each item either 0 for null or a length-prefixed
            // item from writeNestedParcelable.
            parcel.writeInt(list.size)
            for (item in list) {
                // A null item is written as a length of 0 with no body.
                if (item == null) {
                    parcel.writeInt(0)
                } else {
                    writeNestedParcelable(parcel, item, flags)
                }
            }
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes a list of Strings.
         */
        @JvmStatic
        fun writeStringList(
                parcel: Parcel, id: Int, list: List<String?>?, parcelNull: Boolean) {
            if (list == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            parcel.writeStringList(list)
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes a list of objects.
         */
        @JvmStatic
        fun <T> writeList(
                parcel: Parcel, id: Int, list: List<T>?, parcelNull: Boolean) {
            if (list == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            parcel.writeList(list)
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes a map.
         */
        @JvmStatic
        fun writeMap(
                parcel: Parcel, id: Int, value: Map<*, *>?, parcelNull: Boolean) {
            if (value == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            parcel.writeMap(value)
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes a byte array.
         */
        @JvmStatic
        fun writeByteArray(
                parcel: Parcel, id: Int, bytes: ByteArray?, parcelNull: Boolean) {
            if (bytes == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            parcel.writeByteArray(bytes)
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes an int array.
         */
        @JvmStatic
        fun writeIntArray(
                parcel: Parcel, id: Int, value: IntArray?, parcelNull: Boolean) {
            if (value == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            parcel.writeIntArray(value)
            finishObjectHeader(parcel, header)
        }

        /**
         * Same layout as writeParcelableList: count, then each element as 0 or a length-prefixed
         * body.
         */
        @JvmStatic
        fun <T : Parcelable?> writeParcelableArray(
                parcel: Parcel,
                id: Int,
                array: Array<T?>?,
                flags: Int,
                parcelNull: Boolean) {
            if (array == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            parcel.writeInt(array.size)
            for (item in array) {
                if (item == null) {
                    parcel.writeInt(0)
                } else {
                    writeNestedParcelable(parcel, item, flags)
                }
            }
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes a string array.
         */
        @JvmStatic
        fun writeStringArray(
                parcel: Parcel, id: Int, value: Array<String?>?, parcelNull: Boolean) {
            if (value == null) {
                if (parcelNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val header = beginNestedHeader(parcel, id)
            parcel.writeStringArray(value)
            finishObjectHeader(parcel, header)
        }

        /**
         * Writes a Parcelable as a nested object within a Parcel.
         */
        private fun <T : Parcelable> writeNestedParcelable(
                parcel: Parcel, parcelable: T, flags: Int) {
            // Reserves an int for the length and writes 1 there until the real length is known
            // after writeToParcel.
            val sizePos = parcel.dataPosition()
            // placeholder
            parcel.writeInt(1)
            val startPos = parcel.dataPosition()
            // parceable is written after the placeholder
            parcelable.writeToParcel(parcel, flags)
            val endPos = parcel.dataPosition()
            // Goes back to overwrite the placeholder with endPos minus startPos, which excludes
            // the length int itself, then returns to endPos so later writes continue after the
            // item.
            parcel.setDataPosition(sizePos)
            parcel.writeInt(endPos - startPos) // replace 1 with the length
            parcel.setDataPosition(endPos)
        }

        /**
         * Uses the same exception mapping as getVerifiedPackageInfo, but the lookup exception
         * carries no package name.
         */
        @JvmStatic
        fun getPackagesForUid(context: Context, uid: Int): Array<String>? {
            return try {
                PackageManagerCompat.getPackagesForUid(context, uid)
            } catch (e: PackageManager.NameNotFoundException) {
                throw PackageLookupException(e)
            } catch (e: RuntimeException) {
                throw SecurityException(e)
            }
        }

        /**
         * Same as beginObjectHeader but with the caller's id; the returned position must be passed
         * to finishObjectHeader once the body is written.
         */
        private fun beginNestedHeader(parcel: Parcel, id: Int): Int {
            writeHeader(parcel, id, 0xFFFF)
            return parcel.dataPosition()
        }

        /**
         * Indexing an empty signatures list throws IndexOutOfBoundsException.
         */
        private fun getFirstSignature(packageInfo: PackageInfoCompat): Signature? {
            return getSignatures(packageInfo)[0]
        }

        @JvmStatic
        fun getSignature(context: Context, packageName: String): Signature? {
            return getFirstSignature(getVerifiedPackageInfo(context, packageName))
        }

        /**
         * Hashes the bytes of the package's first signature after the same package checks used by
         * getSignature.
         */
        @JvmStatic
        fun getPackageFingerprint(context: Context, packageName: String): CertificateHash? {
            val signature = getFirstSignature(getVerifiedPackageInfo(context, packageName))
            return CertificateHash.fromBytes(signature!!.toByteArray())
        }
    }
}
