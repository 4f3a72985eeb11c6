/*
 * Round-trips a legacy XML test definition through SailTestConverter: fromXml parses text into
 * TestData, convertFromLegacy builds a SailTestConfig, and toXml writes the configuration's typed
 * value back. The checks cover the rule reference rewritten by name, every update rewritten as an
 * expression, and a step with several updates split into one step per update. They also cover step
 * expectations becoming assertions, muted cases, a step with only assertions, and the refusal of
 * an update type the converter lacks.
 */
package com.torneno.sail.testing.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.sail.testing.structure.TestData;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.SailTestCase;
import com.torneno.type.cdt.SailTestConfig;
import com.torneno.type.cdt.SailTestStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SailTestConverterTest {
  /**
   * The first case has one step with Text and Checkbox updates and an assertion. The muted second
   * case has a Button step with its own expected value, then an Expression update whose text is
   * escaped as 1 &lt; 2.
   */
  private static final String XML = "<testData>"
      + "<setupExpression>a!localVariables(\n)</setupExpression>"
      + "<expression>#\"u-greet\"(name: ri!name)</expression>"
      + "<expected>=ui</expected>"
      + "<initialAssertion>not(isnull(ui))</initialAssertion>"
      + "<case index=\"1\"><description>Fill in</description><step index=\"1\"><description>Name</description>"
      + "<update label=\"Name\" type=\"Text\">Ann</update><update label=\"Colours\" type=\"Checkbox\">a b</update>"
      + "<assertion>true</assertion></step></case>"
      + "<case index=\"2\" muted=\"true\"><step index=\"1\"><update label=\"Submit\" type=\"Button\"/>"
      + "<expected>=5</expected></step>"
      + "<step index=\"2\"><update label=\"Total\" type=\"Expression\">1 &lt; 2</update></step></case>"
      + "<teardownExpression>fn!null()</teardownExpression>"
      + "</testData>";

  // Joined as SdxSpringConfig joins it.
  private final SailTestConverter converter = new SailTestConverter(
      new ExtendedDataTypeProvider(), EvaluationEnvironment.getSafeExpressionTransformer());

  @BeforeAll
  static void registerRule() {
    // The rule is registered under the id used in the XML, so the reference #"u-greet" can be
    // rewritten as rule!Greet.
    EvaluationEnvironment.getRuleRepository().setRule(new Rule("u-greet", "rule", "Greet"));
  }

  @Test
  void xmlBecomesTestConfiguration() throws Exception {
    SailTestConfig config = converter.convertFromLegacy(converter.fromXml(XML));

    // The rule reference is rewritten by the rule's name; the argument is kept.
    assertEquals("rule!Greet(name: ri!name)", config.getInitialExpression());
    // Setup, teardown and expected pass through unchanged; the assertion list prints in brackets.
    assertEquals(Arrays.asList("a!localVariables(\n)", "fn!null()", "=ui", "[not(isnull(ui))]"), Arrays.asList(
        config.getSetupExpression(), config.getTeardownExpression(), config.getExpectedExpression(),
        config.getInitialAssertions().toString()));
    // The first legacy step becomes two steps sharing the description Name, its assertion staying
    // with the last. Text Ann becomes the quoted literal "Ann" and Checkbox "a b" becomes {a,b}.
    // The Button becomes fn!null(), and the step's expected =5 becomes fn!assertEquals(ui,5). A
    // step without assertions prints null.
    assertEquals(Arrays.asList(
        "Fill in null / Name: Name = \"Ann\" null",
        "Fill in null / Name: Colours = {a,b} [true]",
        "null true / null: Submit = fn!null() [fn!assertEquals(ui,5)]",
        "null true / null: Total = 1 < 2 null"), steps(config));
  }

  @Test
  void testConfigurationBecomesXml() throws Exception {
    SailTestConfig config = converter.convertFromLegacy(converter.fromXml(XML));

    // The XML is written from the configuration's typed value, not from the TestData that was
    // read.
    String xml = converter.toXml(config.toTypedValue());

    // The pretty printer ends lines with CRLF.
    assertEquals(String.join("\r\n",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
        "<testData>",
        "  <setupExpression><![CDATA[a!localVariables(\n)]]></setupExpression>",
        "  <expression>rule!Greet(name: ri!name)</expression>",
        "  <expected>=ui</expected>",
        "  <initialAssertion>not(isnull(ui))</initialAssertion>",
        "  <case index=\"1\">",
        "    <description>Fill in</description>",
        "    <step index=\"1\">",
        "      <description>Name</description>",
        "      <update label=\"Name\" type=\"Expression\">\"Ann\"</update>",
        "    </step>",
        "    <step index=\"2\">",
        "      <description>Name</description>",
        "      <update label=\"Colours\" type=\"Expression\">{a,b}</update>",
        "      <assertion>true</assertion>",
        "    </step>",
        "  </case>",
        "  <case index=\"2\" muted=\"true\">",
        "    <step index=\"1\">",
        "      <update label=\"Submit\" type=\"Expression\">fn!null()</update>",
        "      <assertion>fn!assertEquals(ui,5)</assertion>",
        "    </step>",
        "    <step index=\"2\">",
        "      <update label=\"Total\" type=\"Expression\"><![CDATA[1 < 2]]></update>",
        "    </step>",
        "  </case>",
        "  <teardownExpression>fn!null()</teardownExpression>",
        "</testData>"), xml);
    // Reading the written XML back gives a configuration equal to the one written, so the
    // conversion loses nothing.
    assertEquals(config, converter.convertFromLegacy(converter.fromXml(xml)));
  }

  @Test
  void aStepOfAssertionsAloneKeepsThemThroughTheRoundTrip() throws Exception {
    // A step with a description and an assertion but no update.
    SailTestConfig config = converter.convertFromLegacy(converter.fromXml(
        "<testData><case><step><description>Check</description><assertion>true</assertion></step></case></testData>"));

    String xml = converter.toXml(config.toTypedValue());

    // The XML is passed as the failure message, so a failing run shows what was written.
    assertTrue(xml.contains("<description>Check</description>") && xml.contains("<assertion>true</assertion>"), xml);
    assertEquals(config, converter.convertFromLegacy(converter.fromXml(xml)));
  }

  @Test
  void unsupportedUpdateTypeFails() throws Exception {
    // Parsing accepts any update type; only the conversion refuses FileUpload.
    TestData testData = converter.fromXml(
        "<testData><case><step><update label=\"File\" type=\"FileUpload\">a.txt</update></step></case></testData>");

    IllegalArgumentException e =
        assertThrows(IllegalArgumentException.class, () -> converter.convertFromLegacy(testData));
    assertEquals("FileUpload is not yet supported", e.getMessage());
  }

  /**
   * One line a step: case description and muted / step description: update label = value
   * expression, assertions.
   */
  private static List<String> steps(SailTestConfig config) {
    List<String> lines = new ArrayList<>();
    for (SailTestCase testCase : config.getCases()) {
      for (SailTestStep step : testCase.getSteps()) {
        // The update value is a pair of the component's label and the value expression.
        Object[] update = (Object[]) step.getUpdate().getValue();
        lines.add(testCase.getDescription() + " " + testCase.isMuted() + " / " + step.getDescription() + ": "
            + update[0] + " = " + update[1] + " " + step.getAssertions());
      }
    }
    // Lines come out case by case and step by step, in the order of the configuration.
    return lines;
  }
}
