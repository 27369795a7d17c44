// Stand-in for the SDK's ad load error: a failed request, an error answer or no ad.
package net.nend.android.internal.errors

class AdLoadException(message: String) : Exception(message)
