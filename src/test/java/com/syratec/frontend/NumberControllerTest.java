/*
 * Exercises the /rs/svc/number routes. user() first creates u1 in dom1, on top of the farm and
 * domain the base class adds. The tests add a number, check it both in ConfigNumber joined to
 * ConfigUser and over GET, and delete it. They also check the error codes for an unknown user, a
 * missing number, a number id of "0" and unknown ids.
 */
package com.syratec.frontend;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

public class NumberControllerTest extends WebTestBase {

    private void user() throws Exception {
        addFarmAndDomain();
        mvc.perform(post("/rs/svc/user/u1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"dom1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":\"0\"}"))
                .andExpect(status().isOk());
    }

    /**
     * Posts the JSON body to the given number id and returns the result for the caller to assert.
     */
    private ResultActions addNumber(String numberId, String body) throws Exception {
        return mvc.perform(post("/rs/svc/number/" + numberId).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private int numbers() {
        return jdbc.queryForObject("SELECT COUNT(*) FROM ConfigNumber", Integer.class);
    }

    @Test
    public void addGetAndDeleteNumber() throws Exception {
        user();
        // The whole reply is compared, so the key order httpResponseCode, response,
        // responseMessage is fixed.
        addNumber("n1", "{\"userId\":\"u1\",\"number\":\"+18005550199\",\"intlCode\":1,\"countryCode\":1,\"areaCode\":800}")
                .andExpect(status().isOk())
                .andExpect(content().string("{\"httpResponseCode\":200,\"response\":\"Successfully added number\",\"responseMessage\":\"SUCCESS\"}"));
        // The join shows the number is stored against u1's internal userId, looked up from the uid
        // in the body.
        assertEquals("+18005550199 800", jdbc.queryForObject("SELECT CONCAT(n.number, ' ', n.areaCode) FROM ConfigNumber n "
                + "JOIN ConfigUser u ON u.userId = n.userId WHERE n.numberUid='n1' AND u.userUid='u1'", String.class));

        // GET gives back the user's uid rather than the internal id, along with the fields as
        // posted.
        mvc.perform(get("/rs/svc/number/n1")).andExpect(status().isOk()).andExpect(content().string(
                "{\"userId\":\"u1\",\"number\":\"+18005550199\",\"intlCode\":1,\"countryCode\":1,\"areaCode\":800}"));

        mvc.perform(delete("/rs/svc/number/n1")).andExpect(status().isOk())
                .andExpect(content().string("{\"httpResponseCode\":200,\"response\":\"Successfully deleted the number\",\"responseMessage\":\"SUCCESS\"}"));
        assertEquals(0, numbers());
    }

    @Test
    public void numbersNeedAnExistingUserAndNumber() throws Exception {
        user();
        // An unknown user u9 gives 2300007. A body without number gives 2300002. The number id "0"
        // gives 2300001.
        addNumber("n1", "{\"userId\":\"u9\",\"number\":\"+18005550199\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:2300007")));
        addNumber("n1", "{\"userId\":\"u1\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:2300002")));
        addNumber("0", "{\"userId\":\"u1\",\"number\":\"+18005550199\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:2300001")));
        // None of the refused posts stored a row.
        assertEquals(0, numbers());

        // An unknown number id gives 2300004 for both GET and DELETE.
        mvc.perform(get("/rs/svc/number/n9")).andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:2300004")));
        mvc.perform(delete("/rs/svc/number/n9")).andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:2300004")));
    }
}
