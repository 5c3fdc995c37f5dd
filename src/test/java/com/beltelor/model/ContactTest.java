package com.beltelor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Parcel;

import com.beltelor.AddressBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void phoneNumberWithoutAContactFindsNoAddresses() {
        AddressBook.install();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        for (ContactAccessor accessor : new ContactAccessor[] { ContactAccessor.getInstance(), new ContactAccessorSdk5() }) {
            assertTrue(accessor.lookupByPhoneNumber(cr, "555 0100").getAddresses().isEmpty());
            assertTrue("digits alone are no contact ID", accessor.lookupByPhoneNumber(cr, "1").getAddresses().isEmpty());
        }
    }

    @Test
    public void groupKeepsItsKindThroughAParcel() {
        Contact group = new Contact("Crew");
        group.setResolvedID("g-crew");
        group.setIsGroup(true);
        group.setLocalRecordId("7");
        Parcel parcel = Parcel.obtain();
        group.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Contact back = Contact.CREATOR.createFromParcel(parcel);
        assertTrue(back.isGroup());
        assertEquals("7", back.getLocalRecordId());
        assertEquals(group, back);
    }
}
