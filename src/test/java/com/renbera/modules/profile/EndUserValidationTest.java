/*
 * Checks EndUser's completeness test and its validation message for first name, last name and
 * email. The message lists each missing field joined by commas and "and", then adds a separate
 * sentence quoting an email that is present but invalid. An empty string means nothing is wrong.
 */
package com.renbera.modules.profile;

import static org.junit.Assert.*;

import com.renbera.general.api.model.EndUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EndUser.profileIsComplete / validateEndUser: the rows ProfileFragment marks required. */
@RunWith(RobolectricTestRunner.class)
public class EndUserValidationTest {

    private static EndUser user(String first, String last, String email) {
        EndUser user = new EndUser();
        user.setFirstName(first);
        user.setLastName(last);
        user.setEmail(email);
        return user;
    }

    @Test
    public void completeProfileHasNoMessage() {
        // Spaces around the email do not make it invalid.
        EndUser user = user("Ann", "Lee", " ann.lee@example.com ");
        assertTrue(user.profileIsComplete());
        assertEquals("", user.validateEndUser());
    }

    @Test
    public void namesEachMissingField() {
        // Null, whitespace-only and empty values all count as missing.
        EndUser empty = user(null, "  ", "");
        assertFalse(empty.profileIsComplete());
        assertEquals("Please enter your first name, last name and email address.", empty.validateEndUser());
        assertEquals("Please enter your last name.", user("Ann", null, "ann@example.com").validateEndUser());
        assertEquals("Please enter your first name and email address.", user("", "Lee", null).validateEndUser());
    }

    @Test
    public void invalidEmailIsNamed() {
        EndUser user = user("Ann", "Lee", "ann@");
        assertFalse(user.profileIsComplete());
        assertEquals("\"ann@\" is not a valid email address.", user.validateEndUser());
        // A missing field and an invalid email combine: the missing list comes first, then the
        // quoted email.
        assertEquals("Please enter your first name. \"ann at example\" is not a valid email address.",
                user(null, "Lee", "ann at example").validateEndUser());
    }
}
