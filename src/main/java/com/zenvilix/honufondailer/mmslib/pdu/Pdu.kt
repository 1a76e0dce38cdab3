package com.zenvilix.honufondailer.mmslib.pdu

// The Android MMS PDU library, handed on to com.klinkerapps:android-smsmms.
typealias PduParser = com.google.android.mms.pdu_alt.PduParser
typealias RetrieveConf = com.google.android.mms.pdu_alt.RetrieveConf
typealias NotificationInd = com.google.android.mms.pdu_alt.NotificationInd
typealias CharacterSets = com.google.android.mms.pdu_alt.CharacterSets
typealias PduPart = com.google.android.mms.pdu_alt.PduPart
typealias PduBody = com.google.android.mms.pdu_alt.PduBody
typealias PduComposer = com.google.android.mms.pdu_alt.PduComposer
typealias SendReq = com.google.android.mms.pdu_alt.SendReq
typealias EncodedStringValue = com.google.android.mms.pdu_alt.EncodedStringValue
