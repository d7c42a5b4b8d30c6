package org.talvania.entailment

import org.talvania.common.immutable.Interval
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

import com.typesafe.config.ConfigFactory

/** Entailers shared by the tests, built as the programs build them, and small builders. */
object TestEntailers {
  lazy val default = Entailer()

  def withSettings(settings: String): Entailer = Entailer(ConfigFactory.parseString(settings))

  def algorithm(name: String, normType: String = "standard", normConstant: Double = 1.0,
    weight: Double = 1.0, threshold: Double = 0.0) =
    AlgorithmConfig(name, normType, normConstant, weight, threshold)

  def unigram(string: String, postag: String = "NN"): NGram =
    NGram(Seq(Entailer.lemmatize(PostaggedToken(postag, string, 0))), 1.0, Interval.singleton(0))

  /** Entails one word from another through the given algorithms. */
  def entailWord(entailer: Entailer, text: String, hypothesis: String, algorithms: AlgorithmConfig*): Entailment =
    entailer.entail(Seq(PostaggedToken("NN", text, 0)), Seq(PostaggedToken("NN", hypothesis, 0)), None,
      Some("cascade"), Some(algorithms))
}
