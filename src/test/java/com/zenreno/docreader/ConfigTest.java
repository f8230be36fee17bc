/*
 * Checks that Config selects the XML section whose Name attribute matches the requested name
 * regardless of letter case, and that the temp element is returned without its surrounding spaces.
 */
package com.zenreno.docreader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void sectionIsChosenByNameIgnoringCaseAndTempIsTrimmed(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("docreader.xml"), """
                <Berberis>
                    <doc_reader Name="doc_reader"><url>jdbc:postgresql://localhost/pierwsza</url></doc_reader>
                    <doc_reader Name="Druga"><url>jdbc:postgresql://localhost/druga</url><temp>  /tmp/druga/ </temp></doc_reader>
                </Berberis>""");
        Config conf = new Config(file.toFile(), "DRUGA");
        assertEquals("jdbc:postgresql://localhost/druga", conf.getUrl());
        assertEquals("/tmp/druga/", conf.getTempPath());
        // The name doc_reader returns the first section's url, while DRUGA above returned the
        // second, so the section is chosen by its Name and not by its position.
        assertEquals("jdbc:postgresql://localhost/pierwsza", new Config(file.toFile(), "doc_reader").getUrl());
    }
}
