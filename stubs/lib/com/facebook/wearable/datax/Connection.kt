// Stands in for the datax library's Connection. Placeholder so the ACDC api compiles; the datax
// stub (its multiplexing, channels and members) is written by the owner of com.facebook.wearable.datax.
package com.facebook.wearable.datax

class Connection
